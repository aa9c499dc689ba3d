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
import unnamed.TrackInfoListener;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Implements the button, row-click and row context-menu callbacks itself, which is why refreshList
 * passes this activity to PlaylistAdapter as all three listeners.
 */
public class Radio234615
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ENABLE_ACTION_BAR = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable asks it about the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker sHelper = new MivorioActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a parked ringtone request. It stays apart from codes 1 to 3, which are reused as permission
     * request codes.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.radio234615_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker rather than by this
        // activity's own state.
        return sHelper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // The possible parent classes come from a string array resource, so the list can change
        // without touching this class.
        return getResources().getStringArray(R.array.station_parent_classes);
    }

    /**
     * Posted to the main handler when loading track info fails. It closes loading dialog 3, fills
     * the info fields from the playlist item alone with no stream stats, resets the scroll and
     * opens dialog 2, so the user still sees what the playlist knows.
     */
    class TrackInfoFailure implements Runnable {
        private final AudioItem track;

        TrackInfoFailure(AudioItem track) {
            this.track = track;
        }

        @Override
        public void run() {
            // removeDialog discards the managed spinner, so the next showDialog(3) creates a fresh
            // one through onCreateDialog.
            Radio234615.this.removeDialog(3);
            // Fall back to the details the playlist itself has for the track
            Radio234615.this.applyTrackStats(track, null);
            Radio234615.this.trackInfoScrollY = 0;
            // The flag must be set before showDialog(2), because onPrepareDialog fills the info
            // views only while showingTrackInfo is true.
            Radio234615.this.showingTrackInfo = true;
            Radio234615.this.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pendingTrack, for example after recreation once
     * nothing is in flight; it only drops the loading spinner.
     */
    class TrackInfoEmpty implements Runnable {

        @Override
        public void run() {
            Radio234615.this.removeDialog(3);
        }
    }

    /**
     * Listener for the file and asset info tasks. Each result clears the in-flight state and then
     * routes to either the loaded path or the failure path.
     */
    class TrackInfoCallback implements TrackInfoTask.Listener {
        private final AudioItem track;

        TrackInfoCallback(AudioItem track) {
            this.track = track;
        }

        @Override
        public void onTrackInfo(TrackStats stats) {
            // This is a reference comparison: only the exact object returned by TrackStats.empty()
            // counts as failure, while any other stats object takes the loaded path even if its
            // fields are blank.
            if (stats == TrackStats.empty()) {
                onTrackInfoFailed();
            } else {
                // Only the song title comes from the stats; album, artist and year are taken from
                // the playlist item itself.
                onTrackInfoLoaded(stats.getSongTitle(), track.album, track.artist, track.year);
            }
        }

        /**
         * Clears currentTask and pendingTrack right away so a cancel or onDestroy no longer
         * targets the finished task, and posts the dialog changes to the handler.
         */
        void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
            Radio234615.this.currentTask = null;
            Radio234615.this.pendingTrack = null;
            if (Radio234615.this.handler != null) {
                Radio234615.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio234615.this.removeDialog(3);
                        // An empty or null loaded title falls back to the playlist title; for
                        // example a loaded title "" with track title "Intro" shows "Intro".
                        Radio234615.this.trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                        Radio234615.this.trackInfoAlbum = album;
                        Radio234615.this.trackInfoArtist = artist;
                        Radio234615.this.trackInfoYear = year;
                        // Files carry no stream stats, so the empty string makes onPrepareDialog
                        // hide that whole section.
                        Radio234615.this.trackInfoShoutcast = "";
                        Radio234615.this.trackInfoDescription = track.description;
                        Radio234615.this.trackInfoScrollY = 0;
                        Radio234615.this.showingTrackInfo = true;
                        Radio234615.this.showDialog(2);
                    }
                });
            }
        }

        /**
         * Same cleanup as the loaded path, then the work is handed to TrackInfoFailure, which
         * shows the playlist's own details.
         */
        void onTrackInfoFailed() {
            Radio234615.this.currentTask = null;
            Radio234615.this.pendingTrack = null;
            if (Radio234615.this.handler != null) {
                Radio234615.this.handler.post(new TrackInfoFailure(track));
            }
        }
    }

    /**
     * Listener for the stream stats Downloader started from onPrepareDialog(3); stats of any kind
     * go to showTrackInfo.
     */
    class DownloadCallback implements Downloader.DownloadListener {
        private final AudioItem track;

        DownloadCallback(AudioItem track) {
            this.track = track;
        }

        @Override
        public void onTrackStats(TrackStats trackStats) {
            // showTrackInfo copes with both real and empty stats, so no check is needed here.
            Radio234615.this.showTrackInfo(track, trackStats);
        }

        /**
         * Any status report marks this stream's uri in lastBadHtml; isNewTrackInfo then returns
         * false for it, and the next info request for that stream skips the Downloader and shows
         * empty stats at once.
         */
        @Override
        public void onStatus(String html, int status) {
            // Remember the stream so the stats page is not requested again
            Radio234615.this.lastBadHtml = track.uri;
        }
    }

    /**
     * Receives the service broadcasts registered in onStart and mirrors them onto the player bar.
     * Every broadcast is dropped unless this activity's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist only compares playlists, so while the service plays some
            // other playlist this bar keeps its current state.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is absent, so the service must send a valid
                // state name with every STATE_CHANGED broadcast.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the pause button, stops any blink and resets the position to
                    // 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Stopped shows the play button and blanks the title, except when the title
                    // already shows the idle text, which stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            setTitleText("");
                        }
                        break;

                    // updatePlaybackUi also restarts the once-a-second position polling for the
                    // new playback.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time text until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the idle string; a non-empty text arriving
                // while the service is Stopped blanks the title instead, unless the title already
                // shows the idle string.
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.status_idle);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (message != null) setTitleText(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds share text of the form "title (album, artist, year)", listing only non-empty parts in
     * that order, and appends the uri for stream items. For example title "Intro", album "",
     * artist "Band" and year "1999" gives "Intro (Band, 1999)". The result is always passed
     * through the share_now_playing format, even for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only when at least one of the three parts is present;
                // with all three the result reads "Intro (Album, Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // For a stream a single space separates the label from the uri, so "News" becomes
                // "News " followed by the stream uri.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.share_now_playing, title);
    }

    /**
     * Ringtone request parked across the permission and settings round trips: the request code (1
     * ringtone, 2 notification, 3 alarm) and, in pendingRequestType, the playlist position. A
     * value of -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Refreshed from PodcastPreferences every time the activity starts.
     */
    private StreamMode playerType = StreamMode.STREAM;
    /**
     * Last text put in the title view, written only by setTitleText; it is saved across recreation
     * and compared against the idle string to decide when the title may be blanked.
     */
    private String statusText;

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the position holds an item,
     * the item is not a stream and, for TYPE_RINGTONE only, that the device has phone service. The
     * first failing check shows a toast and returns; when all pass, SetRingtoneService is started
     * with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            Toast.makeText(this, getString(R.string.ringtone_needs_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        // An invalid position leaves audioItem null, which leads to the not-found toast rather
        // than an exception.
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isStream() == true) {
            Toast.makeText(this, getString(R.string.ringtone_stream_refused, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without phone service; only the
        // ringtone type needs it.
        if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to a localized name for the toasts. Any type other than alarm,
     * ringtone or notification throws IllegalArgumentException, so callers must pass one of those
     * three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.ringtone_kind_alarm;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone_kind_ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.ringtone_kind_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Flags gating the context menu: allowDownloadMenu shows set-ringtone (group 1),
     * allowCacheMenu set-notification (group 2), allowDeleteMenu set-alarm (group 3) and
     * allowShareMenu share (group 4). Only share starts enabled, and onContextItemSelected checks
     * the same flags again before acting.
     */
    private boolean allowDownloadMenu = false;
    private boolean allowCacheMenu = false;
    private boolean allowDeleteMenu = false;
    private boolean allowShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Yields the key "radio_event" by lowercasing the activity type and adding a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other row is selected and handed to the service for
     * playback.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the row position as the item id, and
     * onContextItemSelected reads them back the same way. Nothing is added for an invalid
     * position, and track info is offered only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.context_track_info);
            } else {
                menu.setHeaderTitle(R.string.context_header_untitled);
            }

            // The ringtone entry also needs phone service, matching the check setRingtone makes
            // for TYPE_RINGTONE.
            if (allowDownloadMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.context_set_ringtone);
            }
            if (allowCacheMenu) menu.add(2, position, 0, R.string.context_set_notification);
            if (allowDeleteMenu) menu.add(3, position, 0, R.string.context_set_alarm);
            if (allowShareMenu) menu.add(4, position, 0, R.string.context_share_track);
        }
    }

    /**
     * Parks the request code and position first, so both permission callbacks can find them later.
     * Without WRITE_EXTERNAL_STORAGE it asks for it, showing the rationale dialog first when the
     * system suggests one; with the permission already granted it calls setRingtone right away and
     * clears the parked values. The request code is passed to requestPermissions, so
     * onRequestPermissionsResult gets 1, 2 or 3 back.
     */
    private void requestStoragePermissionAndSetRingtone(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then ask again if the user agrees.
                showConfirmDialog(getString(R.string.storage_permission_rationale),
                        new DialogInterface.OnClickListener() {
                            // The positive button asks again using the parked code; the negative
                            // button and any other button drop the parked request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio234615.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Cancelling the dialog with back or an outside tap also drops the
                            // parked request, so no later result can act on it.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request code 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm
                // sound.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no system callback will follow on the granted path.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Parks the request, then explains why write-settings access is needed. OK opens the system
     * screen for this app and its answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS;
     * cancel, other buttons and dismissal drop the parked request.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_rationale),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen for this app alone,
                                // so the user toggles only its own access.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The item id carries the row position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 carries no position and is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        boolean logEvent = false;

        switch (item.getGroupId()) {
            // Parks the item as pendingTrack and opens loading dialog 3; onPrepareDialog(3) picks
            // pendingTrack up and starts the background task that suits the item.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 share one path: without write-settings access the settings round trip
            // comes first, otherwise the storage-permission step runs directly. The group id
            // becomes the request code that later chooses ringtone, notification or alarm.
            case 1:
                if (allowDownloadMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(1, position);
                    }
                }
                break;

            case 2:
                if (allowCacheMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(2, position);
                    }
                }
                break;

            case 3:
                if (allowDeleteMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsAndSetRingtone(3, position);
                    }
                }
                break;

            // Builds plain-text share content from the row's label and hands it to the system
            // chooser; a missing playlist or item shows a toast and sends nothing.
            case 4:
                if (allowShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.share_now_playing, ResourceColors.getLabel(this, colorSwatch));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;

            case 11:
                // Cache the track and play it once the download completes
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Fresh request codes matter because PendingIntent matching ignores
                        // extras: with flags 0, an equal intent and an equal code, getService
                        // would hand back an earlier token still carrying an earlier track index.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // This intent asks AudioService to play the row's index with player type 3
                        // for this playlist, and also carries a PendingIntent for loading the
                        // saved playlist file.
                        Intent autoplayIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio234615_PlaylistManager.createLoadIntent(this, "Radio234615_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        // With the cache service bound it is called directly; otherwise the same
                        // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                        // autoplay PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads a non-stream, downloadable track into the cache without autoplay, by
            // direct call when the cache service is bound or by intent otherwise.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent route for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, the same as a normal row tap.
            case 14:
            case 15:
                playTrackAt(position);
                logEvent = true;
                break;

            // Pause and stop act only when the service holds this playlist and the row is
            // playable; autoplay is switched off first so the service does not move on by itself.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service holds this playlist, playback is stopped and, with the cache
            // service bound, the row's saved progress is reset to 0; when it does not, only the
            // progress reset is done. The list is redrawn only if one of these ran.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the row's file from the cache, by direct call when the cache service is
            // bound or through a DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every recognised group returns true even when its guard skipped the action, so the menu
        // system stops looking for another handler.
        return true;
    }

    /**
     * Resumes a parked ringtone request after the write-settings screen: if access is now granted
     * and both parked values are set, the storage-permission step runs next; otherwise the request
     * is dropped. resultCode is not consulted, since canWriteSettings is asked directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionAndSetRingtone, and a grant runs
     * setRingtone with the parked position. An empty grantResults, which the system delivers when
     * the request is interrupted, counts as a denial. The parked values are cleared on every path,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Local broadcast manager obtained in onCreate; all three receivers are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Single Toast reused by showToast, so quick repeated messages replace each other instead of
     * queueing up.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so every runnable posted
     * through it runs on the UI thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Row to play once both the playlist and the service are ready. It comes from the
     * AutoPlayTrack extra on first creation only, is -1 when there is none, and goes back to -1
     * after refreshList or onServiceConnected uses it.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate fills it from ResourceColors.getDefaultColor; it is also passed to
     * ResourceColors.getLabel for the fallback share text.
     */
    int colorSwatch = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views and the list layout manager are set up before any playlist is built, and saved state
     * is read before deciding how to load, because both the load delay and the spinner depend on
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.radio234615_title);

        // Inflate bottom toolbar
        ViewStub stub = (ViewStub) findViewById(R.id.toolbarBannerStub);
        // Without NO_ID the stub would impose its own id on the inflated root; with NO_ID the
        // player bar keeps the id from its layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.station_player_bar);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached; updatePlayPauseButtons repeats the
        // same lazy lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.playButton);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.skipButton);
        if (stopButton != null) stopButton.setOnClickListener(this);

        this.recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The list's own size does not depend on its content, which lets RecyclerView skip
        // relayouts when rows change.
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorSwatch == -1) {
            colorSwatch = ResourceColors.getDefaultColor(this);
        }

        boolean gettingStats = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pendingTrack means track info was loading when the activity went away;
            // gettingStats records that so the reload below can react.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingStats = (pendingTrack != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pick up intent extras from intent that started this activity
        Intent intent = getIntent();
        // Extras are read only on first creation, so after a rotation autoPlayTrack stays -1 and
        // the track is not started again.
        if (intent != null && savedInstanceState == null) {
            // Get id of track to automatically play
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;

        // When the manager is not already loading or expanding, the choice is made here:
        // expandable playlists ask the manager to load the saved file, while others are built from
        // the resource arrays and shown immediately.
        if (Radio234615_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.radio234615_track_types, R.array.radio234615_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean ignoreAge = (this.showingTrackInfo || gettingStats);
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); 0 is sent instead while track
                // info is shown or loading.
                loadPlaylist((ignoreAge) ? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio234615/radio_playlist_226377_241078_234615";
                expander = expander.fromResources(this, R.array.radio234615_track_files, R.array.radio234615_track_titles, R.array.radio234615_track_descriptions, R.array.radio234615_track_types);
                expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                expander.playlistMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // If this is the first call...
            if (savedInstanceState == null) {
                // Recomputed only on first creation; after recreation the restored values from the
                // saved state are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.radio234615_track_types, R.array.radio234615_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager expands, the refresh spinner is shown, deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Radio234615_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set the accent colors for colorized controls using resources in theme
        applyColors(-1);
    }

    // Set in onSaveInstanceState so the refresh progress can be restored once the menu exists
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh item only when it
     * is set.
     */
    private boolean needRefreshAction;

    /**
     * Null until the menu is built, and set back to null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Starts the spinner on the refresh item if it exists; otherwise remembers the request so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later onCreateOptionsMenu does not restart a spinner
     * for finished work.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the loading spinner. Both are managed dialogs, so
     * their content is filled in onPrepareDialog on each showDialog, and removeDialog(3) makes the
     * next spinner a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.station_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onPrepareDialog and
                            // onSaveInstanceState stop treating the dialog as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.track_info_loading));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops a running task with interruption and clears
                        // the parked track, so no result from that task reopens the info dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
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
     * The list currently shown. onServiceConnected may replace it with the service's own instance
     * of the same playlist, and PlaylistManagerReceiver with the manager's loaded one.
     */
    private Playlist playlist;
    private View trackInfoView;

    /**
     * Runs on every showDialog. For dialog 2 it copies the track info fields into the view, hiding
     * each section, its two dividers and its text, when the value is null or empty. For dialog 3
     * it starts the task that loads info for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.playerTitle);
                    if (tv != null) {
                        // A null or empty title shows the untitled string instead of an empty
                        // heading.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_info_untitled));
                    }

                    View trackArtistTitle = trackInfoView.findViewById(R.id.artist_divider_top);
                    View trackArtistSeparator = trackInfoView.findViewById(R.id.artist_divider_bottom);
                    TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artistText);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackArtistTitle != null) trackArtistTitle.setVisibility(View.VISIBLE);
                        if (trackArtistSeparator != null) trackArtistSeparator.setVisibility(View.VISIBLE);
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackArtistTitle != null) trackArtistTitle.setVisibility(View.GONE);
                        if (trackArtistSeparator != null) trackArtistSeparator.setVisibility(View.GONE);
                        if (trackArtist != null) trackArtist.setVisibility(View.GONE);
                    }

                    View trackAlbumTitle = trackInfoView.findViewById(R.id.album_divider_top);
                    View trackAlbumSeparator = trackInfoView.findViewById(R.id.album_divider_bottom);
                    TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.albumText);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackAlbumTitle != null) trackAlbumTitle.setVisibility(View.VISIBLE);
                        if (trackAlbumSeparator != null) trackAlbumSeparator.setVisibility(View.VISIBLE);
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackAlbumTitle != null) trackAlbumTitle.setVisibility(View.GONE);
                        if (trackAlbumSeparator != null) trackAlbumSeparator.setVisibility(View.GONE);
                        if (trackAlbum != null) trackAlbum.setVisibility(View.GONE);
                    }

                    View trackYearTitle = trackInfoView.findViewById(R.id.year_divider_top);
                    View trackYearSeparator = trackInfoView.findViewById(R.id.year_divider_bottom);
                    TextView trackYear = (TextView) trackInfoView.findViewById(R.id.yearText);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackYearTitle != null) trackYearTitle.setVisibility(View.VISIBLE);
                        if (trackYearSeparator != null) trackYearSeparator.setVisibility(View.VISIBLE);
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackYearTitle != null) trackYearTitle.setVisibility(View.GONE);
                        if (trackYearSeparator != null) trackYearSeparator.setVisibility(View.GONE);
                        if (trackYear != null) trackYear.setVisibility(View.GONE);
                    }

                    View trackShoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                    View trackShoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                    TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcastText);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackShoutcastTitle != null) trackShoutcastTitle.setVisibility(View.VISIBLE);
                        if (trackShoutcastSeparator != null) trackShoutcastSeparator.setVisibility(View.VISIBLE);
                        if (trackShoutcast != null) {
                            trackShoutcast.setText(trackInfoShoutcast);
                            trackShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackShoutcastTitle != null) trackShoutcastTitle.setVisibility(View.GONE);
                        if (trackShoutcastSeparator != null) trackShoutcastSeparator.setVisibility(View.GONE);
                        if (trackShoutcast != null) trackShoutcast.setVisibility(View.GONE);
                    }

                    View trackDescriptionTitle = trackInfoView.findViewById(R.id.description_divider_top);
                    View trackDescriptionSeparator = trackInfoView.findViewById(R.id.description_divider_bottom);
                    TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.descriptionText);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackDescriptionTitle != null) trackDescriptionTitle.setVisibility(View.VISIBLE);
                        if (trackDescriptionSeparator != null) trackDescriptionSeparator.setVisibility(View.VISIBLE);
                        if (trackDescription != null) {
                            trackDescription.setText(trackInfoDescription);
                            trackDescription.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description
                            // has been laid out; a scroll position is applied only when a
                            // description is present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackDescriptionTitle != null) trackDescriptionTitle.setVisibility(View.GONE);
                        if (trackDescriptionSeparator != null) trackDescriptionSeparator.setVisibility(View.GONE);
                        if (trackDescription != null) trackDescription.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Streams go to the Downloader unless their uri is lastBadHtml, asset tracks to
                // AssetTrackInfoTask with a descriptor from AssetManager, and other files to
                // TrackInfoLoader. currentTask holds whichever task runs so the spinner's cancel
                // and onDestroy can stop it.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isStream()) {
                        // A stream whose stats already reported a status is not requested again;
                        // empty stats are shown at once instead.
                        if (isNewTrackInfo(track.uri)) {
                            pendingTrack = track;
                            Downloader downloader = new Downloader(new DownloadCallback(track));
                            currentTask = downloader;
                            downloader.execute(new String[] {track.uri});
                        } else {
                            // The stats for this stream failed before, so show what we have
                            showTrackInfo(track, TrackStats.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoCallback listener = new TrackInfoCallback(track);
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String uri = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset uris are relative to the playlist folder: folder "radio"
                                // and uri "a.mp3" open "radio/a.mp3", while a null or empty folder
                                // uses the uri as it is.
                                if (folder != null && ("".equals(folder) == false)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = this.getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(track));
                                }
                            }
                        } else {
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            currentTask = loader;
                            loader.execute(new String[] {track.uri});
                        }
                    }
                } else {
                    // Posted rather than done inline because this code runs while dialog 3 is
                    // being prepared for showing.
                    if (handler != null) {
                        handler.post(new TrackInfoEmpty());
                    }
                }
                break;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 keeps the current toolbar color; the accent is applied in either case,
        // and an accent of -1 again means the theme's color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.toolbarBannerStub);
            if (bottomToolbar != null) {
                bottomToolbar.setBackgroundColor(toolbarColor);
            }
        }

        // Set the accent colors for colorized controls using resources in theme
        applyColors(accentColor);
    }

    private int toolbarColor;
    /**
     * Both colors start from the same fixed default until applyColors sets them.
     */
    private int accentColor = -536870913;
    private int textColor = -536870913;

    /**
     * Applies the accent color to the player controls; -1 takes it from the theme.
     */
    private void applyColors(int accentColor) {
        // With -1 and no theme attribute (resolveAttribute returns 0), the accent field keeps its
        // previous value.
        if (accentColor == -1) {
            int themeColorId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
            if (themeColorId != 0) {
                accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, themeColorId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The text color starts as the accent and becomes a blend of the theme color and the
        // accent when the theme attribute exists.
        textColor = this.accentColor;
        int themeColorId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);
        if (themeColorId != 0) {
            textColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, themeColorId), this.accentColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the accent; the title and
        // time texts take the accent as their text color.
        ImageView playButton = (ImageView) findViewById(R.id.playButton);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pauseButton);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.nowPlayingText);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }

        TextView timeText = (TextView) findViewById(R.id.positionText);
        if (timeText != null) {
            timeText.setTextColor(this.accentColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.skipButton);
        if (stopButton != null) {
            stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusView holds the position text and titleView the now-playing text; both are looked up
     * lazily and titleView is set back to null to force a fresh lookup.
     */
    private TextView statusView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    // Blinks the time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Alternates the time text between visible and invisible each tick; stopBlinking
            // always leaves it visible.
            if (statusView != null) {
                if (blinkOn) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms while it is playing, reposting itself on the view
     * it updates, and shows 0:00 when the position is -1. It stops by itself once isPlaying turns
     * false, and onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    statusView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.station_options, menu);
        // The share item is kept and always shown as an action with its own icon when
        // showShareAction is set; otherwise it is removed from the menu.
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

        // The refresh item exists only for expandable playlists, and a spinner that was requested
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_item_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad banner is loaded again into the main layout once the delayed ad load is due.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.main_linear_layout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_share:
                String text = "";
                // With the service active, the text is the now-playing text (skipped when it is
                // the idle string) followed by the stream uri for stream items; otherwise it is
                // the label of the playlist's current item. Empty text falls back to the label for
                // colorSwatch.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.status_idle))) {
                            text = getString(R.string.share_now_playing, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.share_now_playing, ResourceColors.getLabel(this, colorSwatch));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.menu_item_refresh:
                // The scroll row and player state are saved before the playlist is rebuilt by the
                // manager.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.menu_item_play_in_sequential_order:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                // handled stays false so the superclass also sees the item after the mode is set.
                handled = false;
                break;

            case R.id.menu_item_play_in_custom_order:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.menu_item_repeat_off:
                if (playlist != null) {
                    // Without a playlist the repeat items fall through to the superclass.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.menu_item_repeat_one_track:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.menu_item_repeat_all_tracks:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.skipButton:
                if (audioService != null) {
                    // The stop action goes to the service class itself, so the stop works
                    // whichever playlist it holds.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.menu_item_party_mode:
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, and those left false on purpose, go to the superclass.
        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    // Set the playlist mode
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toast) {
        if (playlist != null) playlist.playlistMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }

        // Persist across sessions
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the next
                // getPlaylistMode call reads it.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // The service and the local playlist both get the mode, and it is persisted for
        // getRepeatMode, the same way setPlaylistMode does for the order.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        // Persist across sessions
        SharedPreferences settings = getPlaylistPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows a confirmation dialog with the specified message; the same callback handles both buttons.
     * @param message the message to display to the user
     * @param callback the callback to invoke when a button is pressed
     * @param cancelCallback the callback to invoke when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
            DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create();
        dialog.show();
    }

    /**
     * Shows pause only while playing and while the service holds this playlist, otherwise play;
     * with the service playing another playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean canSkip = (isPlaying == true) && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.playButton);
        if (playButton != null) {
            if (canSkip) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        if (pauseButton != null) {
            if (canSkip) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();
            if (id == R.id.playButton) {
                if (audioService != null) {
                    // This playlist is handed to the service first, then playback starts at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int autoplayTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    service.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", autoplayTrack);
                    service.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pauseButton) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.skipButton) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.previous_button) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the selection moves one row back, and at row 0 the invalid index
                // -1 is refused so nothing changes.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    int previousIndex = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previousIndex)) {
                        playlist.setCurrentIndex(previousIndex);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next_button) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Same as previous in the other direction; at the last row the next index is
                    // refused and the selection stays put.
                    int nextIndex = playlist.getCurrentIndex() + 1;
                    if (playlist.isValidIndex(nextIndex)) {
                        playlist.setCurrentIndex(nextIndex);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.shuffleModeButton) {
                // Toggles between sequential and shuffle and shows a toast naming the new order.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
                }
            } else if (id == R.id.repeatModeButton) {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each.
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
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the persisted name, or OFF when none is saved; valueOf throws if the stored name is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String savedMode = getPlaylistPreferences().getString("REPEAT_MODE", null);
        return (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : getRepeatModeDefault();
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored, so callers may pass an empty toast text to stay
        // silent.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.positionText);
        if (statusView != null) statusView.setText(text);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved
     * across recreation.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.nowPlayingText);
        if (titleView != null) titleView.setText(text);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once the time view is known, and the view is forced visible so
        // a blink never leaves it hidden.
        if (blinkHelper != null && statusView != null) {
            blinkHelper.stop();
            statusView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, since onStop clears it.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when titleView
     * has not been looked up yet, which playTrackAt and onStop arrange by clearing it.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && statusView != null) {
                    // Removing before posting keeps a single polling loop running even when this
                    // method is called repeatedly.
                    statusView.removeCallbacks(progressUpdater);
                    statusView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getStreamMode(this);
        // bindRequested stops a second bind while the first is still pending; onStop resets both
        // flags so the next start binds again.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later and
            // finishes the setup.
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only once per start, and onStop unregisters it
        // and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar from whatever the service already reports, if it is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingTrack is saved only while info is loading; onCreate treats its presence as a load
        // in flight.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view, so reopening the dialog after
        // recreation returns to the same spot.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio234615_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when bound; both flags are reset so onStart binds afresh.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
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
        // The blinking and the progress updates restart from onServiceConnected.
        stopBlinking();
        if (statusView != null) {
            statusView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping these references forces fresh lookups after the activity starts again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The station screen layout is used as the content view of this activity.
        setContentView(R.layout.station_screen);
    }

    @Override
    protected void onDestroy() {
        // Any running info task is cancelled and the parked track dropped, so no later result
        // refers to this destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        this.pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and player state are written on every pause, so they are current whenever
        // the activity goes to the background.
        savePlaybackState();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the cache
     * service maps the name to a full path that is checked on disk.
     */
    private boolean isCachedFilePresent(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Walks the playlist against the cache service's records in the background, correcting
     * downloaded flags and states, restarting queued downloads and mirroring the player state onto
     * the current item. onPostExecute redraws the rows only if something changed. The radio field
     * must be set before execute, since every step goes through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234615 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Both connectivity checks are read once per run and used for every item.
                boolean isNetworkConnected = ConnectivityHelper.isConnected();
                boolean allowDownload = ConnectivityHelper.canDownload();

                String uri;
                AudioItem item;
                boolean isCurrent;
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() serves as a placeholder, so with another playlist playing
                    // no item counts as current.
                    AudioItem audioItem = (isCurrentPlaylist) ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isCurrent = item.isSameAs(audioItem);

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // If the saved file is gone, clear the saved state
                                    boolean exists = isNetworkConnected && radio.isCachedFilePresent(cacheItem.fileName);
                                    if (exists == false) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check downloaded items against the files that are really there
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isNetworkConnected && radio.isCachedFilePresent(cacheItem.fileName);
                                        if (exists == true) {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Restart queued downloads
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads restart only when downloads are allowed, the
                                // item is downloadable and it is not a stream.
                                if (allowDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (item.type.isStream() == false) {
                                            radio.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // Only the current item of the current playlist can still be playing
                                    if ((isCurrentPlaylist == false) || (isCurrent == false)) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the current item, mirror the player state
                            if (isCurrentPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded-file checks run; there is no queue
                    // restart and no player state mirroring.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        item = radio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;

                            if (radio.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // If the saved file is gone, clear the saved state
                                    boolean exists = isNetworkConnected && radio.isCachedFilePresent(cacheItem.fileName);
                                    if (exists == false) {
                                        radio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Check downloaded items against the files that are really there
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = isNetworkConnected && radio.isCachedFilePresent(cacheItem.fileName);
                                        if (exists == true) {
                                            radio.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            final Boolean changed = (Boolean) result;
            if (isCancelled() == false && changed == true) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Asks the manager to load the saved playlist file, giving it the maximum age; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.LOAD",
                null,
                this,
                Radio234615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234615_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the track that is playing
     * when the service was using an older copy of the same playlist.
     */
    private void reconcilePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist legacyPlaylist = audioService.getPlaylist();
            if (legacyPlaylist != null) {
                Playlist.prepare();
                // When the service does not hold the new playlist itself, the playing track is
                // looked up in the new one; otherwise only the player state below is copied
                // across.
                if (legacyPlaylist != newPlaylist) {
                    // A service playlist that is not the same as the new one ends the method
                    // early: the service keeps its own list and setPlaylist is not called.
                    if (!legacyPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the old playlist's current index still points at the playing item it is
                    // carried over; otherwise the playing item is looked up in the new list with
                    // indexOf, then by uri. An index of -1 after both lookups leaves the new
                    // list's index as it was.
                    int playingItemIndex = legacyPlaylist.getCurrentIndex();
                    if (playingItemIndex == -1
                            || !AudioItem.areSame(legacyPlaylist.getItem(playingItemIndex), audioService.getCurrentItem())) {
                        AudioItem legacyItem = audioService.getCurrentItem();
                        if (legacyItem != null) {
                            playingItemIndex = newPlaylist.indexOf(legacyItem);
                            if (playingItemIndex == -1) {
                                playingItemIndex = newPlaylist.indexOfUri(legacyItem.uri);
                            }
                        } else {
                            playingItemIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingItemIndex)) {
                        newPlaylist.setCurrentIndex(playingItemIndex);
                    }
                }
                // The service's player state is copied in both the same-object and the
                // matching-copy cases.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the shown one, a
     * load that found nothing starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasUsingAutoPlaylist = false;

                if (audioService != null) {
                    // Computed against the old playlist before it is replaced: true when the
                    // service has no playlist or holds the same one this screen showed.
                    wasUsingAutoPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234615_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The persisted repeat and order settings override whatever the loaded file
                    // stored.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    reconcilePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // Safe to use audioService here, because the flag can only be true when the
                    // service was non-null above.
                    if (wasUsingAutoPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Blinking resumes if the service is paused on this playlist, since a fresh
                    // load has reset the bar.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from scratch
                startPlaylistExpand();
            } else if ("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasUsingAutoPlaylist = false;

                if (audioService != null) {
                    wasUsingAutoPlaylist = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio234615_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    reconcilePlaylist(playlist);

                    refreshList();

                    if (wasUsingAutoPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the manager sends a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. With both a playlist and the service present it plays autoPlayTrack, or row 0 when
     * pendingPlay is set, but only when the service is idle or paused on another playlist. Without
     * the service nothing plays here; onServiceConnected does that later.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234615_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndexValue = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndexValue);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist()) == false;
                // Plays when the service is idle, or paused on a different playlist.
                if (!audioService.isActive() || (audioService.isPaused() && playlistChanged == true)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested row is used up even when the service was busy and nothing started.
                autoPlayTrack = -1;
            } else if (pendingPlay) {
                boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist()) == false;
                if (!audioService.isActive() || (audioService.isPaused() && playlistChanged == true)) {
                    playTrackAt(0);
                }
            } else {
                // Returning here skips the reset below, so pendingPlay keeps its value.
                return;
            }
            pendingPlay = false;
        }
    }

    /**
     * Sets the selection first, then fetches the item through the adapter, so the index must be
     * valid for the adapter's list. Playback starts only with an item and a service reference; the
     * service gets this playlist and the play intent carries the index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(service);

            // Clearing titleView makes updatePlaybackUi fetch and show the new now-playing text.
            titleView = null;

            boolean bound = audioServiceBound;
            // If not yet bound, the play intent is also used to bind; updatePlaybackUi then runs
            // from onServiceConnected.
            if (bound == false) {
                bindRequested = true;
                bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file for the order and repeat settings, separate from the
        // activity-private preferences that hold the scroll row and player state.
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        // Resolution order: the persisted name, then the local playlist's mode, then the service's
        // mode, and SEQUENTIAL when none of them exists.
        Playlist.PlaylistMode playlistMode = null;
        String savedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        if (savedMode != null) playlistMode = Playlist.PlaylistMode.valueOf(savedMode);
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            } else if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity-private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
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
     * Asks the playlist manager to build the full playlist from the resources.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio234615_PlaylistManager.class);
        // A playlist carrying the path, order, repeat mode and owner is handed to the manager
        // before the EXPAND request, whose extras name the resource arrays to build from and ask
        // for a save afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234615/radio_playlist_226377_241078_234615";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio234615_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234615_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234615_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234615_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234615_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234615_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        showRefreshProgress();
    }

    /**
     * @return true if the audio service is playing our playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // Only the playlists are compared, so this is true even while the service is paused or
        // stopped with this playlist.
        boolean isPlaying = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));

        return isPlaying;
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234615.PlaylistManager.action.SAVE",
            null,
            this,
            Radio234615_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234615_playlist.json");
        // The playlist goes to the manager through its static setter, while the intent carries
        // only the file name.
        Radio234615_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * audioServiceBound is set once the connection arrives; bindRequested is set as soon as a bind
     * is asked for, so onStart does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the time while paused
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service holding the same playlist has its
                // instance adopted so the screen shows its player state; a service with another
                // non-empty playlist is left alone.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // We want to pick up the player state from service
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Autoplay requests made before the service was bound are served here, and both
                // markers are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay) {
                    playTrackAt(0);
                    pendingPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private CacheCallback audioCacheConnection;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the shared cache file is opened and the activity's own cache file is
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234615_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheConnection = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * False for a null uri, where the && chain stops before equals is called, and for the uri
     * stored in lastBadHtml; with lastBadHtml null and uri "x" the result is true.
     */
    private boolean isNewTrackInfo(String uri) {
        boolean isNew = true;
        isNew = isNew && (uri != null);
        isNew = isNew && !uri.equals(lastBadHtml);

        return isNew;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After a restart, a playlist the manager reports as expanded is expanded again, and a
        // saved one is reloaded with the 24-hour maximum age.
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean playlistExpandable;
    /**
     * Whether dialog 2 is logically open; onPrepareDialog fills views only while it is set, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; non-null only between a request and its result or cancel.
     */
    AudioItem pendingTrack;
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose stats reported a status; volatile so a write from any thread is
     * seen by the thread that reads it next.
     */
    volatile String lastBadHtml;
    private boolean pendingPlay;

    /**
     * Contents shown by dialog 2, filled just before showDialog(2) and saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * With real stats, the title becomes the item title, two line separators and the song title,
     * for example "Jazz", a blank line, then "Tune"; the stream section lists online or offline
     * status, current and unique listeners, peak, maximum and bitrate, one per line. With null or
     * empty stats only the item title is used and the stream section is empty. Artist, album and
     * year are always blanked.
     */
    private void applyTrackStats(AudioItem audioItem, TrackStats trackStats) {
        String shoutcast;
        if (trackStats != null && trackStats != TrackStats.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = (trackStats.getSongTitle().length() > 0)
                    ? audioItem.title + separator + separator + trackStats.getSongTitle()
                    : audioItem.title;
            // Any non-zero streamStatus reads as online.
            shoutcast = getString(trackStats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline) + separator
                    + getString(R.string.stream_listeners, Integer.valueOf(trackStats.currentListeners), Integer.valueOf(trackStats.uniqueListeners)) + separator
                    + getString(R.string.stream_peak_listeners, Integer.valueOf(trackStats.peakListeners)) + separator
                    + getString(R.string.stream_max_listeners, Integer.valueOf(trackStats.maxListeners)) + separator
                    + getString(R.string.stream_bitrate, Integer.valueOf(trackStats.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the in-flight state at once, then on the main handler swaps the spinner for dialog 2
     * filled from the item and the stats.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackStats trackStats) {
        currentTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Radio234615.this.removeDialog(3);
                    Radio234615.this.applyTrackStats(audioItem, trackStats);
                    Radio234615.this.trackInfoScrollY = 0;
                    Radio234615.this.showingTrackInfo = true;
                    Radio234615.this.showDialog(2);
                    Radio234615.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }
}
