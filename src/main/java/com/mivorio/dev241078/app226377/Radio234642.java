/*
 * Drives a radio playlist screen that obtains its playlist from a separate playlist-manager
 * service and starts, pauses, stops and skips tracks through a bound audio service. Playlist
 * loading is asynchronous: the activity starts a LOAD, EXPAND or SAVE request, and the result
 * comes back as a local broadcast that PlaylistManagerReceiver turns into a new playlist, a list
 * refresh and a hand-off to the audio service. onStart binds the audio service and registers three
 * local receivers, and onStop undoes both, so playback broadcasts reach the UI only between those
 * calls. Playlist and repeat modes go into one shared-preferences file, while list scroll position
 * and player state go into the activity's own preferences. Context menus and the toolbar route
 * into permission flows for setting ringtones, cache download and delete requests, sharing, and a
 * track-info dialog filled by background tasks.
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

import unnamed.ConnectivityHelper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.AdBannerHelper;
import unnamed.AssetTrackInfoTask;
import unnamed.PlaylistAdapter;
import unnamed.CacheCallback;
import unnamed.BlinkTimer;
import unnamed.TrackInfoTask;
import unnamed.ServiceBinder;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.StreamMode;
import unnamed.PlaylistStatus;
import unnamed.IdGenerator;
import unnamed.TrackStats;
import unnamed.Downloader;
import unnamed.ThemeAttributes;
import unnamed.ResourceColors;

/**
 * Registers itself as the click listener for the transport buttons and as the item-click and
 * context-menu listener for the playlist adapter, so onClick, onItemClick and
 * onCreateItemContextMenu below are the entry points for user actions on the list and the
 * controls.
 */
public class Radio234642 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ParentChecker adManager = new MivorioActivity.ParentChecker();
    /**
     * Builds the event key by lower-casing the literal, so the result is "radio_event"; callers in
     * this class discard the returned value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track: the title, then any non-empty album, year and artist in
     * parentheses, joined by commas. For example, title "Song", album "Rock", year "1999" and an
     * empty artist give "Song (Rock, 1999)". Stream tracks get a space and their URI appended.
     * With no title the URI alone is used. The string is then wrapped in the
     * share_playlist_text_with_theme format, so a null track still produces the template text with
     * an empty argument.
     */
    private String formatTrackLabel(AudioItem track) {
        String result = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                // Despite its name, this local holds the track's album field; it is the first item
                // inside the parentheses.
                String genre = track.album;
                String year = track.year;
                String artist = track.artist;
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                // The parentheses are added only when at least one of album, year or artist is
                // non-empty, so a bare title such as "Song" stays "Song" with no "()" suffix.
                if (hasGenre || hasYear || hasArtist) {
                    name += " (";
                    if (hasGenre) {
                        name += genre;
                        if (hasYear) {
                            name += ", " + year;
                        }
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                    } else if (hasYear) {
                        name += year;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                    } else if (hasArtist) {
                        name += artist;
                    }
                    name += ")";
                }
                result = name;
                if (track.isStream()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += track.uri;
                }
            } else {
                String link = track.uri;
                if (link != null && link.length() > 0) {
                    result = track.uri;
                }
            }
        }
        // The label is passed as the format argument, so the returned string is never the raw
        // label on its own.
        return getString(R.string.share_playlist_text_with_theme, result);
    }

    /**
     * Entry point for setting a track as ringtone, notification or alarm sound. ringtoneMode 1, 2
     * and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The same numbers are used as
     * permission request codes, so onRequestPermissionsResult can tell which type to apply. Mode
     * and index are stored in fields first because the permission dialog and the settings screen
     * return asynchronously and need them to resume.
     */
    private void requestRingtoneAccess(int ringtoneMode, int playlistIndex) {
        pendingRequestCode = ringtoneMode;
        pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog is shown first, and
            // the permission request is made only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.confirm_write_permission_message),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the ringtoneMode
                                        // parameter; both hold the same value unless another
                                        // request replaced the field while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio234642.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, clears both pending values
                                        // back to the -1 sentinel so a later permission or
                                        // settings callback does not apply a stale track index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes straight to the system; its request
                // code is the mode, which onRequestPermissionsResult matches against
                // REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_RINGTONE, _NOTIFICATION and _ALARM (1, 2,
                // 3).
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneMode);
            }
        } else {
            // The permission is already held, so the action runs at once; a mode outside 1 to 3
            // matches no case and does nothing, though the pending fields are still cleared below.
            switch (ringtoneMode) {
                case 1:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON for this screen. maxAge
     * travels unchanged in the MAX_AGE_MILLISECS extra; onCreate passes 0 when a track-info dialog
     * is showing or pending and ONE_DAY_MILLISECS (86400000) otherwise. The outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.action.LOAD",
                null, this, Radio234642_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                "Radio234642_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Track whose details are being fetched for the track-info dialog; a non-null value is saved
     * as "GettingTrackInfo" so onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * URI of the last stream whose stats download reported a status; onPrepareDialog uses it to
     * skip refetching that stream. It is declared volatile so a write from another thread is seen
     * by the UI thread, and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Called with the fetched stats for a track, or with TrackStats.empty() when there are none.
     * It clears the pending item and task reference at once, then posts the UI work to mainHandler
     * so dialog changes happen on the main thread whichever thread made the call. The posted code
     * swaps the progress dialog for the track-info dialog after filling the fields that
     * onPrepareDialog reads.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        pendingTrackItem = null;
        trackInfoTask = null;
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null stats object or the empty-stats instance (compared by identity) both
                    // leave the title alone and clear the stream-details text, so onPrepareDialog
                    // hides that row.
                    if (stats == null || stats == TrackStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String delim = System.getProperty("line.separator");
                        // When the stream reports a song title, it goes under the track title
                        // after a blank line. For example, "Station" with song "Tune" becomes
                        // "Station", two line separators, then "Tune".
                        trackInfoTitle = (stats.getSongTitle().length() > 0
                                ? item.title + delim + delim + stats.getSongTitle()
                                : item.title);
                        // streamStatus 0 selects the link heading and any other value the playlist
                        // heading; bitrate and sample rate share one line, and the current, peak
                        // and maximum listener counts follow on separate lines.
                        trackInfoShoutcast =
                                getString(stats.streamStatus == 0 ? R.string.track_info_link
                                        : R.string.track_info_playlist) +
                                        delim +
                                        getString(R.string.track_info_bitrate, stats.bitrate, stats.sampleRate) +
                                        delim +
                                        getString(R.string.track_info_played, stats.currentListeners) +
                                        delim +
                                        getString(R.string.track_info_skipped, stats.peakListeners) +
                                        delim +
                                        getString(R.string.track_info_listeners, stats.maxListeners);
                    }
                    // Artist, album and year are reset to empty so that values from a previously
                    // shown track do not reappear; onPrepareDialog hides rows whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position resets so a new track's description opens at the top rather
                    // than where the previous one was left.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog, which runs inside showDialog, sees
                    // the dialog as active and fills it in.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a playlist mode to the activity's playlist and separately to the service's playlist,
     * since the two can be different objects. It then persists the enum name under PLAYLIST_MODE
     * so currentPlaylistMode can read it back with valueOf. commit writes synchronously, so a
     * playlist built immediately afterwards sees the new mode. The toast appears only for a
     * non-empty message; the menu paths pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.playlistMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat mode: it goes through the service's setter rather
     * than a field and is persisted under REPEAT_MODE. PlaylistManagerReceiver later forces a
     * freshly loaded playlist back to RepeatMode.OFF, so the value kept on the playlist lasts only
     * until the next load or expand.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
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
                editor.putString(PREFKEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One listener is attached to both buttons, so callers tell OK from Cancel by the which
     * argument. Dismissing with back or outside-touch skips the button listener and goes to
     * cancelListener, which is why callers reset the pending state in both places.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Swaps the play and next buttons. When visible is true and the service holds this activity's
     * playlist, play is hidden and next shown; otherwise play is shown and next hidden. Because
     * onClick sends the pause action for next_button, this makes one slot act as a play/pause
     * toggle. Buttons are looked up lazily and cached, and missing views are skipped.
     */
    private void setControlsVisible(boolean visible) {
        final boolean showStopNext = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (showStopNext) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next_button);
        }
        if (nextButton != null) {
            if (showStopNext) {
                nextButton.setVisibility(showStopNext ? View.VISIBLE : View.GONE);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, the stream that last reported a
     * download status; false for null input.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Caches the time view on first use; onStop does not clear timeView, so the cached reference
     * stays until the activity is recreated.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_text);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Used on API 23 and later when this app may not yet write system settings, which must be
     * granted in the system settings screen rather than through a runtime permission dialog. It
     * stores mode and index, asks for confirmation, then opens that screen for this package with
     * request code 50. onActivityResult checks the grant and resumes requestRingtoneAccess with
     * the stored values.
     */
    private void requestSettingsAccess(int ringtoneMode, int playlistIndex) {
        pendingRequestCode = ringtoneMode;
        pendingTrackIndex = playlistIndex;
        showConfirmDialog(getString(R.string.confirm_write_settings_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open directly on
                                // this app's entry instead of a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                                startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_CODE);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_player);
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it; empty or null messages are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Background reconciliation between the activity's playlist and the cache service's records.
     * For each tracked item it checks cached files against the disk, queues downloads, and mirrors
     * the audio service's play or pause state into the cache state. The activity field must be set
     * before execute, since doInBackground dereferences it immediately. The Boolean result says
     * whether any cache record changed, and onPostExecute uses it to redraw the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio234642 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Does nothing and reports false unless both a playlist and a cache service are
            // present.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean canDownload = ConnectivityHelper.canDownload();
                boolean canQueue = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    // When the service is on a different playlist, the empty item is used as the
                    // current track, so isSameAs below finds no current track in this list.
                    boolean hasSameCurrent =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack =
                            (hasSameCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    for (int i = 0, numberOfFiles = activity.playlist.size();
                         i < numberOfFiles && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String currentId = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.isTracked(currentId)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(currentId);
                            // A record marked as downloaded whose file cannot be confirmed is
                            // reset to not downloaded. The check needs canDownload, a non-empty
                            // file name and an existing file at the cache path; for example, an
                            // empty fileName makes cachedFileExists false and clears the flag.
                            if (cacheItem.downloaded) {
                                boolean cachedFileExists = (canDownload && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                if (!cachedFileExists) {
                                    activity.audioCacheService.setDownloaded(currentId, false);
                                    changed = true;
                                }
                            } else {
                                // The reverse mismatch: the state says DOWNLOADED but the flag
                                // does not. If the file exists the flag is set, otherwise the
                                // state falls back to NONE; either way the list must redraw.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = (canDownload && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(currentId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item starts downloading only if it is downloadable and not
                            // a stream, because streams have no fixed file to fetch.
                            if (canQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!hasSameCurrent || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(currentId, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's cache state follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; a stopped service leaves the
                        // state untouched here.
                        if (hasSameCurrent && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(currentId,
                                        (activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING));
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(currentId,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no playback state to mirror, so only the
                    // downloaded-flag and file-existence reconciliation runs.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled();
                         i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String currentId = item.uri;
                        if (activity.audioCacheService.isTracked(currentId)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(currentId);
                            if (cacheItem.downloaded) {
                                boolean cachedFileExists = (canDownload && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!cachedFileExists) {
                                    activity.audioCacheService.setDownloaded(currentId, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = (canDownload && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (cachedFileExists) {
                                        activity.audioCacheService.setDownloaded(currentId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(currentId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null && activity.audioCacheService == null) {
            }

            // Boxed so it can pass through the untyped AsyncTask result to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedObj = (Boolean) result;
            if (!isCancelled() && changedObj) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Resolves and applies the accent colour. -1 means derive it from the theme: the themeAccent
     * attribute is resolved and its contrast colour is used. If that attribute does not resolve,
     * the previous accentColor (initially 0xdfffffff) is kept. Any other value is used directly.
     * accentTextColor starts equal to the accent and becomes a blend of the theme colour and the
     * accent when the attribute resolves. The play, next and previous icons and the status and
     * time texts are then tinted with accentColor.
     */
    private void applyColorScheme(int accentColor) {
        if (accentColor == -1) {
            int accentResId = ThemeAttributes.resolveAttribute(this, R.attr.themeAccent);
            if (accentResId != 0) {
                accentColor = ThemeAttributes.getContrastColor(
                        ThemeAttributes.getColor(this, accentResId));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        accentTextColor = this.accentColor;
        int accentResId = ThemeAttributes.resolveAttribute(this, R.attr.themeAccent);
        if (accentResId != 0) {
            int headerTextColor = ThemeAttributes.blendColor(
                    ThemeAttributes.getColor(this, accentResId), this.accentColor);
            accentTextColor = headerTextColor;
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play_button);
        if (playButtonImage != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colours with the accent, so
            // the glyphs take on a single tint.
            playButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButtonImage = (ImageView) findViewById(R.id.next_button);
        if (nextButtonImage != null) {
            nextButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.accentColor);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_text);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.accentColor);
        }
        ImageView previousButtonImage = (ImageView) findViewById(R.id.previous_button);
        if (previousButtonImage != null) {
            previousButtonImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and hands off one ringtone request. External storage must be mounted. The playlist
     * must be loaded and the index valid. The item must not be a stream. The phone ringtone type
     * also needs telephony, while notification and alarm sounds do not. SetRingtoneService
     * receives the item, the playlist folder and the type; each failed check shows a long toast
     * and returns.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Checked first because the ringtone is written to external storage; the toast names the
        // requested type through getRingtoneTypeLabel.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.ringtone_no_sdcard, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (!item.type.isStream()) {
                    // Only TYPE_RINGTONE is refused on devices without telephony; notification and
                    // alarm sounds still go through.
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.phone_ringtone_not_capable,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra(
                            "com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, getString(
                            R.string.ringtone_file_not_found,
                            getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.ringtone_not_found,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.audio_file_load_pending,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text in statusText as well as showing it. The stored copy is saved in instance
     * state, and the Stopped handler and the now-playing handler compare it with the tap-play
     * prompt.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.status_text);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display strings; any other value throws
     * IllegalArgumentException, and callers in this class pass only those three constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.ringtone_type_alarm;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone_type_phone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.ringtone_type_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Starts playback of one playlist index. It sets the local current index, gives the playlist
     * to the service, and sends the service's play action with TRACK_INDEX. playlistView must
     * already exist because its adapter is read without a null check. An index the adapter cannot
     * resolve, or a missing service, sends nothing.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item =
                (adapter != null ? adapter.getItem(playlistIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Marks the service as driven by this screen, using the same value 3 that this class
            // puts in its PLAYER_TYPE extras.
            audioService.playerType = 3;
            // Autoplay is switched off before the explicit play action, so the service plays the
            // requested index rather than choosing on its own.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi, which updates the title only
            // when titleView is null, fetch fresh now-playing text for the new track.
            titleView = null;
            // If not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI; if bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the playlist manager service.
     * A template playlist (path, automatic build type, saved playlist mode, repeat OFF, owner
     * class) is built here and placed in the manager's static slot before the service starts. The
     * resource IDs and file name go in extras, and SAVE_AFTER_EXPANDING asks the manager to save
     * once done. The refresh spinner starts now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio234642_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(
                        this);
        expander.path =
                "Radio234642/radio_playlist_226377_241078_234642";
        expander.buildType =
                Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode =
                currentPlaylistMode();
        expander.repeatMode =
                Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template must be set before startService because the manager reads it from this
        // static slot rather than from the intent.
        Radio234642_PlaylistManager.setCurrentPlaylist(
                expander.build());
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID",
                R.array.default_audio_files);
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID",
                R.array.default_audio_titles);
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.default_audio_descriptions);
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.default_audio_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234642_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        updateProgressAction();
    }

    /**
     * Binds the playlist to the list and handles pending autoplay. The first call creates the
     * adapter, and later calls swap its playlist so the scroll state survives. Scroll position
     * comes from savePlaybackState's "listIndex" in the activity preferences, defaulting to 0.
     * Autoplay runs only with a service present and only when the service is stopped, or paused on
     * another playlist, so current playback is not interrupted.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(
                    new PlaylistAdapter(this,
                            this, this, playlist, R.layout.playlist_item));
        } else {
            // Update adapter
            PlaylistAdapter adapter =
                    (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt(
                    PREFKEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit index from the launching intent wins over the generic flag; it is
            // consumed (-1) whether or not playback actually started, so it fires once at most.
            if (autoPlayTrackIndex >= 0) {
                boolean hasSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !hasSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean hasSamePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && !hasSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending this returns early, leaving autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the playlist and repeat modes; it is separate from
     * getPreferences(MODE_PRIVATE), which stores the list index and player state per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev241078.app226377.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Resolves the playlist mode in order: saved preference, then the activity's playlist, then
     * the service, then SEQUENTIAL. The saved string is parsed with valueOf, which throws
     * IllegalArgumentException for a name that is not a constant of the enum; setPlaylistMode
     * writes name(), so its values parse.
     */
    private Playlist.PlaylistMode currentPlaylistMode() {
        String savedMode = getPrefs().getString(PREFKEY_PLAYLIST_MODE, null);
        Playlist.PlaylistMode mode = savedMode != null ? Playlist.PlaylistMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the player state and current index when a playlist
     * exists, into the activity's own preferences. NO_POSITION, for example with an empty list or
     * no row fully on screen, is stored as 0 so refreshPlaylistView scrolls to the top. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topListIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topListIndex == RecyclerView.NO_POSITION) {
                topListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFKEY_LIST_INDEX, topListIndex);
                    if (playlist != null) {
                        editor.putString(PREFKEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFKEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this activity's; it says nothing about
     * whether audio is actually playing, so it is also true while paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist =
                (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return isPlayingThisPlaylist;
    }

    /**
     * WRITE_SETTINGS became user-controlled in API 23; below that it is granted at install, so
     * those versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service is treated as capable; only an explicit PHONE_TYPE_NONE disables
     * the phone-ringtone option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh spinner, or defers it: the options menu may not exist yet, so
     * progressWhenReady tells onCreateOptionsMenu to start it once refreshMenuItem is found. The
     * flag is also saved in instance state, so a rotation during expansion keeps the spinner.
     */
    private void updateProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the spinner if the menu item exists and clears the deferred flag, so a later menu
     * creation does not restart it.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Interval in milliseconds between elapsed-time updates and between progressUpdater
     * reschedules.
     */
    private static final int PLAYBACK_CHECK_TIMEOUT = 1000;
    /**
     * Created during construction on the UI thread, so runnables posted to it from background
     * callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Updates the seek bar and time text from the service position, showing "0:00" when the
     * position is -1. It reschedules itself every PLAYBACK_CHECK_TIMEOUT ms for as long as the
     * service reports playing, so it stops by itself on pause or stop. It posts through the seek
     * bar when one is cached, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, PLAYBACK_CHECK_TIMEOUT);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, PLAYBACK_CHECK_TIMEOUT);
                    }
                }
            }
        }
    };

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist.
     * An active service sets the title (when titleView is null) and the elapsed time, and starts
     * progressUpdater if playing; an inactive one shows "0:00". Controls are then shown according
     * to isPlaying.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // For example, a position of 65000 is formatted by TimeFormatter for display,
                // while -1 (no position yet) shows "0:00" directly.
                final int startPosition = audioService.getPosition();
                if (startPosition != -1) {
                    setTimeText(TimeFormatter.format(startPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, PLAYBACK_CHECK_TIMEOUT);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            setControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist to the JSON file via the manager; the playlist goes through the
     * manager's static slot, which must be set before startService. Completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.action.SAVE",
                null, this, Radio234642_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME",
                "Radio234642_playlist.json");
        Radio234642_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist on the service yet, the block below is skipped and the new playlist
            // is handed over unchanged.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers have already stored the new list in the playlist field, so this asks
                // whether the service's list matches it; if so, no index recovery is needed.
                if (!currentPlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it; the method returns without
                    // replacing it.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // Recovers which track the service is on. For example, if the service's list
                    // is at index 4 and item 4 is the service's current item, index 4 is used. If
                    // they disagree, the current item is searched in the new list by item and then
                    // by URI, so an item that moved to position 2 gives index 2.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    currentPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A recovered index of -1, or one past the end, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied from the service so that the adapter and later saves
                // reflect the real playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative indexes, such as -1 from a stale adapter position, are ignored; the getEventName
     * and getActivityTitleForAnalytics results are discarded.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the playlist index as its item id,
     * so onContextItemSelected gets the track back from getItemId, while the group id picks the
     * action. Ringtone, cache and delete entries depend on their flags (false by default); share
     * is on by default. An index outside the playlist produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a null item shows a generic header
                // instead.
                menu.add(MENUGROUP_VIEWTRACKINFO, index, 0, R.string.track_info_menu);
            } else {
                menu.setHeaderTitle(R.string.ringtone_item_label);
            }
            // The phone-ringtone entry is hidden on devices without telephony, matching the check
            // setRingtone makes.
            if (ringtoneMenuEnabled && isPhoneCapable()) {
                menu.add(MENUGROUP_RINGTONE, index, 0, R.string.ringtone_menu_phone);
            }
            if (cacheMenuEnabled) {
                menu.add(MENUGROUP_CACHE, index, 0, R.string.cache_menu_cache);
            }
            if (deleteMenuEnabled) {
                menu.add(MENUGROUP_DELETE, index, 0, R.string.cache_menu_delete);
            }
            if (shareMenuEnabled) {
                menu.add(MENUGROUP_SHARE, index, 0, R.string.share_item);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_activity_audio_player);
    }

    /**
     * Resumes the ringtone flow after the write-settings screen (request code 50). If the grant is
     * now present and both pending values are set, the storage-permission step runs with them;
     * otherwise they are cleared. The result code is not checked because the system screen does
     * not report the grant through it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAccess(pendingRequestCode, pendingTrackIndex);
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
     * Dispatches the transport buttons. Play sends the service's play action for the playlist's
     * current index, or 0 without a playlist. next_button sends the pause action and
     * previous_button the stop action. Skip buttons go to the service when it holds this playlist;
     * otherwise they only move the local current index. Shuffle and repeat change modes with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play_button) {
            if (audioService != null) {
                // The playlist is given to the service before the play intent so the TRACK_INDEX
                // extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.next_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.previous_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.skip_previous_button) {
            // When the service is on this playlist, skipping is the service's job; otherwise the
            // highlighted row moves locally, and the list is redrawn to show the new current item.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // For example, at index 0 the previous index is -1, which isValidIndex rejects, so
                // the selection stays at the first track.
                int previous = playlist.getCurrentIndex() - 1;
                if (playlist.isValidIndex(previous)) {
                    playlist.setCurrentIndex(previous);
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.audio_file_load_pending, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.skip_next_button) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                int next = playlist.getCurrentIndex() + 1;
                if (playlist.isValidIndex(next)) {
                    playlist.setCurrentIndex(next);
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.audio_file_load_pending, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_button) {
            // Toggles between two modes only: SEQUENTIAL becomes SHUFFLE, and any other saved mode
            // becomes SEQUENTIAL.
            if (currentPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.playlist_mode_shuffle));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.playlist_mode_normal));
            }
        } else if (id == R.id.repeat_button) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
            // null mode counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context-menu picks, where the item id is the playlist index set in
     * onCreateItemContextMenu and the group selects the action. Groups 1, 2 and 3 request modes 1,
     * 2 and 3, which setRingtone maps to ringtone, notification and alarm. Groups 11 to 19 drive
     * cache and playback actions. Handled paths return true, and unhandled known groups fall
     * through to the final return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 cannot be a playlist index, so those items are left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENUGROUP_VIEWTRACKINFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isStream();
                    // Storing the track before showDialog matters because onPrepareDialog, run
                    // inside showDialog, reads pendingTrackItem to start the fetch.
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENUGROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Before API 23, or once settings may be written, this goes directly to the
                    // storage-permission step; otherwise the user is sent to the write-settings
                    // screen first.
                    if (canWriteSettings()) {
                        requestRingtoneAccess(1, itemId);
                    } else {
                        requestSettingsAccess(1, itemId);
                    }
                    return true;
                }
                break;
            case MENUGROUP_CACHE:
                if (cacheMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(2, itemId);
                    } else {
                        requestSettingsAccess(2, itemId);
                    }
                    return true;
                }
                break;
            case MENUGROUP_DELETE:
                if (deleteMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneAccess(3, itemId);
                    } else {
                        requestSettingsAccess(3, itemId);
                    }
                    return true;
                }
                break;
            case MENUGROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // formatTrackLabel already wraps the label in the share template, so
                            // the fallback below applies only if that formatted string is empty.
                            String label = formatTrackLabel(track);
                            String text = label.length() == 0
                                    ? getString(R.string.share_playlist_text_with_theme,
                                    ResourceColors.getLabel(this, shareTextResId))
                                    : label;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.ringtone_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.audio_file_load_pending, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Downloads a track and plays it once the download finishes. A play PendingIntent is
            // built carrying index, player type, playlist id, manager prefix, optional title and a
            // nested PendingIntent that reloads the playlist file. It is handed to the bound cache
            // service or, without a binding, sent in a DOWNLOAD intent to AudioCacheService.
            // Streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator because
                        // the system treats PendingIntents with the same request code and matching
                        // intent as one, extras aside, and would reuse the first.
                        int requestId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio234642_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio234642_PlaylistManager.buildLoadIntent(this,
                                "Radio234642_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The cache service fires this when the download completes, which starts
                        // playback in AudioService with the extras above.
                        PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached when getService returns null; the error toast is shown and the
                        // pick still counts as handled.
                        Toast.makeText(this, R.string.audio_cache_error, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download without autoplay: through the bound cache service if present, otherwise by
            // a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the pick falls through and is
            // reported as handled without doing anything.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause is sent only when the service holds this playlist and the item is playable, so
            // a pick on another list does nothing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Resets a track's saved progress to 0 by URI. On the playing list, playback is
            // stopped first. Otherwise the cache record alone is reset. The list redraws to show
            // the reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by a DELETE intent to
            // AudioCacheService when not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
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

    /**
     * Key in the activity preferences for the playlist's player state, stored by enum name in
     * savePlaybackState.
     */
    private static final String PREFKEY_PLAYER_STATE = "playerState";
    /**
     * Key in the getPrefs file; it holds a PlaylistMode name that currentPlaylistMode parses with
     * valueOf.
     */
    private static final String PREFKEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFKEY_CURRENT_TRACK = "currentTrack";
    /**
     * Key for the first fully visible row, written in savePlaybackState and used to restore
     * scrolling in refreshPlaylistView.
     */
    private static final String PREFKEY_LIST_INDEX = "listIndex";
    /**
     * These three request codes equal the ringtone modes 1, 2 and 3 that requestRingtoneAccess
     * receives, which is how onRequestPermissionsResult picks the ringtone type.
     */
    private static final int REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the write-settings screen; it must differ from the permission codes above
     * because onActivityResult tests for it.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS_CODE = 50;
    /**
     * Menu group ids; they are matched in onContextItemSelected, where 1 to 3 also act as ringtone
     * modes.
     */
    private static final int MENUGROUP_VIEWTRACKINFO = 6;
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_CACHE = 2;
    private static final int MENUGROUP_DELETE = 3;
    private static final int MENUGROUP_SHARE = 4;
    /**
     * Managed dialog ids used with showDialog and removeDialog, and dispatched in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 24 hours times 60 minutes times 60 seconds times 1000 ms gives 86400000, the max age passed
     * to loadPlaylist in the normal case.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * -1 means unset; onCreate replaces it with ResourceColors.getDefaultColor, and the share
     * fallback text reads it through ResourceColors.getLabel.
     */
    int shareTextResId = -1;
    /**
     * Mode 1 to 3 and playlist index for a ringtone request awaiting a permission or settings
     * result; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * The activity's playlist; after onServiceConnected it can be the same object as the service's
     * playlist, so changes made through either reference are seen by both.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private TextView timeView;
    /**
     * Default tint used until applyColorScheme resolves a theme or toolbar colour.
     */
    private int accentColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    private int toolbarColor;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private LocalBroadcastManager localBroadcastHub;
    private AudioCacheService audioCacheService;
    private CacheCallback cacheConnectionHelper;
    private AudioService audioService;
    private SeekBar progressBar;
    /**
     * Set when bindService is called and cleared on unbind, so onStart does not bind a second time
     * while the first binding is still pending.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection when the cache service connects; audioCacheService stays null until
     * then, and cache actions fall back to explicit intents.
     */
    private boolean cacheBound;
    /**
     * Context-menu switches; only share is on by default, so the ringtone, cache and delete
     * entries are hidden unless these are changed.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean deleteMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner start for when the options menu exists; see updateProgressAction and
     * onCreateOptionsMenu.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists, and saved
     * in instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Each receiver is non-null exactly while it is registered with localBroadcastHub between
     * onStart and onStop.
     */
    private Radio234642.AudioServiceReceiver audioServiceReceiver;
    private Radio234642.SetRingtoneReceiver setRingtoneReceiver;
    private Radio234642.PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * Generic autoplay request that starts track 0 once the service is connected; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    private String statusText;
    /**
     * Cancelled with interruption in onStop so no reconciliation runs while the activity is
     * stopped.
     */
    private Radio234642.PlaylistCacheSyncTask playlistSyncTask;
    /**
     * True while the track-info dialog is open; saved in instance state and passed to
     * onPrepareDialog's check before the dialog is filled in.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Multi-line stream details text; empty hides that section of the track-info dialog.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Running fetch for the track-info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackInfoTitle;
    /**
     * Connection to the audio service. On connect, it takes the service from the binder and
     * refreshes the UI, starting the blink if this playlist is paused. It then reconciles
     * playlists: an empty service receives this activity's list, and a service on the same list
     * has its instance adopted here. Finally it runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentSp = audioService.getPlaylist();
                if (currentSp == null || currentSp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(currentSp);
                    if (samePlaylist) {
                        // Adopting the service's instance makes later index and mode changes apply
                        // to the object the service plays from, and the adapter is switched to it
                        // so rows reflect the service's state.
                        playlist = currentSp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentSp);
                        }
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    // The intent index is consumed here so refreshPlaylistView, which also checks
                    // it, does not start playback a second time.
                    final int autoPlayTrackIndexLocal = autoPlayTrackIndex;
                    playTrackAt(autoPlayTrackIndexLocal);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect, it opens "audio_cache.dat" and then calls
     * mergeAndDelete on this screen's cache file; openFile comes first so that file is open before
     * the merge runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234642_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionHelper = null;
        }
    };
    /**
     * Timer whose tick flips the time view between visible and invisible. It is started when
     * playback of this playlist is paused and stopped by the Preparing, Playing and Stopped
     * handlers, which force the view visible again so the timer does not leave it hidden.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (timeView != null) {
                        timeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    private boolean blinkVisible = false;

    /**
     * Handles audio service broadcasts, but only while the service holds this activity's playlist;
     * others are dropped at once. State changes update title, controls, blink and progress, and
     * then redraw the list. Position, now-playing text and error broadcasts update the time or
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name, so it must carry a PlaybackState
                // constant name; a state with no case here still redraws the list below.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Controls switch to the stop/next layout while preparing so the user can
                        // cancel before audio starts.
                        setControlsVisible(true);
                        // Stopping the blink and forcing visibility prevents the time text from
                        // being left hidden by the last blink tick.
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        setControlsVisible(true);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button again, and the blinking time signals the paused
                    // state.
                    case Paused: {
                        setControlsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again if onStop cleared the cached reference.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.progressbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setControlsVisible(false);
                        if (blinkTimer != null && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop, the title is cleared unless it is already the tap-play
                        // prompt, which is left showing.
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.tap_play_button))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Redrawn after any state change so rows showing play or pause status follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    final int seekPos =
                            intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    // The seek bar and time text take the same millisecond position from
                    // SEEK_POSITION, defaulting to 0.
                    progressBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos =
                            intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String text =
                        intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the tap-play prompt.
                if (text == null || text.length() == 0) {
                    final String textActual = getString(R.string.tap_play_button);
                    setTitleText(textActual);
                } else {
                    String textActual = text;
                    // We might receive this broadcast when the media player stops.
                    // In that case, and if we already set the value of the Now Playing field to specific text,
                    // set the field to blank instead of "Tap play button".
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.tap_play_button))) {
                        textActual = "";
                    }
                    setTitleText(textActual);
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (message != null) {
                    setTitleText(message);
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
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; both branches take
     * no action on receipt.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the playlist from the
     * manager's static slot, reset repeat to OFF, apply the saved mode, sync it to the service and
     * redraw the list. LOADED also saves the list back and refreshes playback UI, while EXPANDED
     * stops the spinner. NOT_LOADED falls back to expanding from resources. Of the errors, only
     * ERROR_EXPANDING changes anything, by stopping the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list; true also when the service has no playlist, so a service
                // without a list is given the new one.
                boolean sameList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode =
                        currentPlaylistMode();
                Playlist p =
                        Radio234642_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The manager's static slot holds the loaded list; a null there leaves the
                    // screen's playlist as it was.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Written back at once, so the saved JSON matches the repeat and playlist
                    // modes just applied.
                    savePlaylistToFile();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink when this playlist is paused, since the UI has just been
                    // rebuilt around the new list.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the default playlist is built from the
                // bundled resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameList = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode playlistMode =
                        currentPlaylistMode();
                Playlist p =
                        Radio234642_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The expanded playlist is saved by the manager itself (SAVE_AFTER_EXPANDING),
                    // so unlike LOADED there is no savePlaylistToFile call here.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressAction();
            } else if ("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusString =
                        intent.getStringExtra(
                                "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopProgressAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up views, restores state, then starts or builds the playlist. The status-bar stub is
     * inflated before the button lookups so views from that layout can be found. Saved state
     * restores the track-info fields, title and spinner flags, while the intent's autoplay index
     * is read only on first creation, so a rotation does not replay. If the manager is already
     * loading, this waits for its broadcast instead of starting another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastHub = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_audio_player);
        ViewStub statusBar = (ViewStub) findViewById(R.id.status_bar);
        if (statusBar != null) {
            statusBar.setLayoutResource(R.layout.mp_status_bar);
            // NO_ID keeps the inflated layout's own root id, which onToolbarSwatchReady later
            // looks up as status_bar.
            statusBar.setInflatedId(View.NO_ID);
            View inflated = statusBar.inflate();
            if (inflated == null) {
                statusBar.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (nextButton == null) {
            nextButton = (ImageButton) findViewById(R.id.next_button);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (previousButton == null) {
            previousButton = (ImageButton) findViewById(R.id.previous_button);
        }
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.list);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (shareTextResId == -1) {
            shareTextResId = ResourceColors.getDefaultColor(this);
        }
        boolean waiting = false;
        if (savedInstanceState != null) {
            // The track-info fields are restored so onPrepareDialog can refill the dialog the
            // system recreates after rotation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted; waiting then forces a load with
            // max age 0 below.
            if (pendingTrackItem != null) {
                waiting = true;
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
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // The fromNotification value is read and discarded.
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Skips a new request while the manager is already loading, since its broadcast will
        // deliver the list.
        if (!Radio234642_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.default_audio_track_types,
                            R.array.default_audio_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, with the track-info dialog showing this passes 0 as the max age;
                // otherwise it passes ONE_DAY_MILLISECS, 86400000 ms.
                loadPlaylist(showingTrackInfo || waiting ? 0 : ONE_DAY_MILLISECS);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the list appears without waiting for any broadcast.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(
                                this);
                expander.path =
                        "Radio234642/radio_playlist_226377_241078_234642";
                expander = expander.fromResources(this, R.array.default_audio_files,
                        R.array.default_audio_titles,
                        R.array.default_audio_descriptions,
                        R.array.default_audio_track_types);
                expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                expander.playlistMode =
                        currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On first creation during a load, the expandable flags are computed here because
            // there is no saved state to restore them from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.default_audio_track_types,
                        R.array.default_audio_files);
            }
            // An expansion already running shows the spinner again, which was lost when the
            // previous instance went away.
            if (Radio234642_PlaylistManager.isExpanding(this)) {
                updateProgressAction();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.adUnit));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the accent from the theme until onToolbarSwatchReady supplies a header colour.
        applyColorScheme(-1);
    }

    /**
     * Creates the two managed dialogs. The track-info dialog inflates its view into trackInfoView,
     * which onPrepareDialog fills and onSaveInstanceState reads for scroll. Its OK and cancel
     * handlers clear showingTrackInfo so it is not restored later. The indeterminate progress
     * dialog shows while details are fetched, and cancelling it stops the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.reminder_details_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.audio_getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task is running; after showTrackInfo has cleared the
                        // task reference, a cancel here does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the global menu. The share item is forced into the toolbar with its icon, or
     * removed when sharing is off. The refresh item is kept only for expandable playlists, and a
     * deferred spinner starts here since this is the first moment the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_global, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_action_share);
                }
            }
        } else {
            menu.removeItem(R.id.action_share);
        }
        if (needRefreshAction) {
            // Stored so updateProgressAction and stopProgressAction can animate it; null means no
            // spinner is shown.
            refreshMenuItem = menu.findItem(R.id.action_refresh);
            if (progressWhenReady) {
                updateProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container after the superclass's delayed-load
        // handling.
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.adUnit));
    }

    @Override
    protected void onDestroy() {
        // Cancels the track-info fetch so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. The three wake_lock ids set the repeat modes OFF, ONE_TRACK and
     * ALL_TRACKS silently, deferring to the superclass while no playlist exists. The sort ids set
     * the playlist mode and still pass to the superclass. Refresh saves the scroll position, then
     * rebuilds the list. Share sends the now-playing text with a stream URI, the current item's
     * label, or a default text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = false;
        switch (item.getItemId()) {
            case R.id.wake_lock_none: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            case R.id.wake_lock_one_track: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            case R.id.wake_lock_all_tracks: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    callSuper = true;
                }
                break;
            }
            case R.id.sort_mode_normal: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                callSuper = true;
                break;
            }
            case R.id.sort_mode_shuffle: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                callSuper = true;
                break;
            }
            case R.id.action_notifications_disabled: {
                Toast.makeText(this,
                        R.string.notifications_disabled_status, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.previous_button: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.action_refresh: {
                // Scroll position is saved first so refreshPlaylistView restores it after the
                // rebuilt list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.action_share: {
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String titleTemp = audioService.getNowPlayingText();
                    // The tap-play prompt is not a real title, so it is left out; for example,
                    // now-playing "Tune" on a stream becomes the share-wrapped "Tune", a space and
                    // the stream URI.
                    if (titleTemp != null && titleTemp.length() > 0 &&
                            !titleTemp.equals(getString(R.string.tap_play_button))) {
                        titleTemp = getString(R.string.share_playlist_text_with_theme, titleTemp);
                        title = titleTemp;
                    }
                    AudioItem trackTemp = audioService.getCurrentItem();
                    if (trackTemp != null && trackTemp.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackTemp.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = formatTrackLabel(currentItem);
                }
                String text;
                if (title.length() != 0) {
                    text = title;
                } else {
                    text = getString(R.string.share_playlist_text_with_theme,
                            ResourceColors.getLabel(this, shareTextResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default: {
                callSuper = true;
                break;
            }
        }

        // Returns the superclass's answer for items passed on, and true for items handled here.
        if (callSuper)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause means the scroll position and current index survive even if the
        // process is killed while in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For track info, it fills the title and shows only rows whose text
     * is non-empty. For the progress dialog, it starts the fetch for pendingTrackItem. Streams
     * download stats unless the URI last reported a status. Assets are read from the playlist
     * folder. Other files use TrackInfoLoader. With no pending item, the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTV = (TextView) trackInfoView.findViewById(R.id.track_info_title);
                if (titleTV != null) {
                    // An empty or null title is shown as the unknown-track text rather than a
                    // blank line.
                    titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_unknown));
                }
                View linkTV1 = trackInfoView.findViewById(R.id.track_info_artist_linkcell);
                View linkTV2 = trackInfoView.findViewById(R.id.track_info_artist_link);
                TextView artistTV = (TextView) trackInfoView.findViewById(R.id.track_info_artist);
                // Each field has a label cell, a link view and a text view; all three are shown or
                // hidden together so empty fields leave no gap.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.VISIBLE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.VISIBLE);
                    }
                    if (artistTV != null) {
                        artistTV.setText(trackInfoArtist);
                        artistTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.GONE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.GONE);
                    }
                    if (artistTV != null) {
                        artistTV.setVisibility(View.GONE);
                    }
                }
                linkTV1 = trackInfoView.findViewById(R.id.track_info_album_linkcell);
                linkTV2 = trackInfoView.findViewById(R.id.track_info_album_link);
                TextView albumTV = (TextView) trackInfoView.findViewById(R.id.track_info_album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.VISIBLE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.VISIBLE);
                    }
                    if (albumTV != null) {
                        albumTV.setText(trackInfoAlbum);
                        albumTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.GONE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.GONE);
                    }
                    if (albumTV != null) {
                        albumTV.setVisibility(View.GONE);
                    }
                }
                linkTV1 = trackInfoView.findViewById(R.id.track_info_year_linkcell);
                linkTV2 = trackInfoView.findViewById(R.id.track_info_year_link);
                TextView yearTV = (TextView) trackInfoView.findViewById(R.id.track_info_year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.VISIBLE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.VISIBLE);
                    }
                    if (yearTV != null) {
                        yearTV.setText(trackInfoYear);
                        yearTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.GONE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.GONE);
                    }
                    if (yearTV != null) {
                        yearTV.setVisibility(View.GONE);
                    }
                }
                linkTV1 = trackInfoView.findViewById(R.id.track_info_shoutcast_linkcell);
                linkTV2 = trackInfoView.findViewById(R.id.track_info_shoutcast_link);
                TextView shoutcastTV = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.VISIBLE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setText(trackInfoShoutcast);
                        shoutcastTV.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.GONE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.GONE);
                    }
                    if (shoutcastTV != null) {
                        shoutcastTV.setVisibility(View.GONE);
                    }
                }
                linkTV1 = trackInfoView.findViewById(R.id.track_info_description_linkcell);
                linkTV2 = trackInfoView.findViewById(R.id.track_info_description_link);
                TextView descriptionTV = (TextView) trackInfoView.findViewById(R.id.track_info_description);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.VISIBLE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setText(trackInfoDescription);
                        descriptionTV.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scrollbox);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; scrolling
                            // earlier would be limited by a view with no height yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (linkTV1 != null) {
                        linkTV1.setVisibility(View.GONE);
                    }
                    if (linkTV2 != null) {
                        linkTV2.setVisibility(View.GONE);
                    }
                    if (descriptionTV != null) {
                        descriptionTV.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isStream()) {
                    boolean isNew = isNewHtml(item.uri);
                    // A stream whose URI reported a status last time is not fetched again; its
                    // dialog opens with title and description only.
                    if (isNew) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onTrackStats(TrackStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onStatus(String errorMsg, int status) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    lastBadHtml = uri;
                                }
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});

                    } else {
                        showTrackInfo(item, TrackStats.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                        @Override
                        public void onTrackStats(TrackStats stats) {
                            showTrackInfo(item, stats);
                        }

                        @Override
                        public void onStatus(final String errorMsg, int status) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(errorMsg != null &&
                                                errorMsg.length() > 0 ? R.string.aac_track_info_error_with_msg : R.string.aac_track_info_error, errorMsg));
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        trackInfoTask =
                                new AssetTrackInfoTask(callback);
                        try {
                            String uristring = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Asset paths are built relative to the playlist folder; for example,
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (path != null && !"".equals(path)) {
                                uristring = path + "/" + uristring;
                            }
                            final AssetFileDescriptor[] params =
                                    new AssetFileDescriptor[]{getAssets().openFd(uristring)};
                            ((AssetTrackInfoTask) trackInfoTask).execute(params);

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new TrackInfoLoader(callback);
                        ((TrackInfoLoader) trackInfoTask).execute(item.uri);
                    }
                }
            } else {
                // No pending item, as after a restore without one, so the progress dialog is
                // removed on the next main-thread pass instead of being left open.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission results for the three ringtone request codes, which equal the ringtone modes. A
     * grant applies the matching type to the stored track index. An empty grantResults array,
     * which the system delivers when the request is interrupted, counts as a denial. The pending
     * values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ACCESS_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the stopped state, an expandable playlist is refreshed according to the
     * manager's saved status: EXPANDED expands again and SAVED loads with the one-day max age.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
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
        // Set when the system retains state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate restores, under the same key strings, which must stay identical in
     * both places, such as "LastBad7Html". The scroll offset is read from the live dialog only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle saveBundle) {
        super.onSaveInstanceState(saveBundle);
        AudioItem pendingTrackItem = this.pendingTrackItem;
        if (pendingTrackItem != null) {
            saveBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        saveBundle.putString("LastBad7Html", lastBadHtml);
        saveBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.track_info_scrollbox);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveBundle.putString("TrackInfoTitle", trackInfoTitle);
        saveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        saveBundle.putString("TrackInfoArtist", trackInfoArtist);
        saveBundle.putString("TrackInfoYear", trackInfoYear);
        saveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveBundle.putString("TrackInfoDescription", trackInfoDescription);
        saveBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        saveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        saveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveBundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service and registers the three local receivers; onStop reverses each
        // step, so broadcasts are received only while the activity is started.
        super.onStart();
        playerMode = PodcastPreferences.getStreamMode(this);
        // bindRequested blocks a second bind while the first is pending, for example if
        // playTrackAt already started one.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev241078.app226377.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            // Adds the default category to the filter as well as the actions; incoming broadcasts
            // are matched against both.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new Radio234642.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastHub.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new Radio234642.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastHub.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver =
                    new Radio234642.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastHub.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date right away in case the service was already bound and
        // playing while the activity was stopped.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // would write the file itself.
        super.onStop();
        if (playlistExpandable && !Radio234642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (playlistSyncTask != null) {
            playlistSyncTask.cancel(true);
            playlistSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastHub.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastHub.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastHub.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the views are looked up again later; a null titleView also makes
        // refreshPlaybackUi set the now-playing text afresh.
        titleView = null;
        progressBar = null;
        stopProgressAction();
    }

    /**
     * Receives toolbar colours; -1 for adColor leaves the status-bar background unchanged, and a
     * -1 header colour makes applyColorScheme use the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int adColor, int headerTextColor) {
        if (adColor != -1) {
            toolbarColor = adColor;
            LinearLayout statusBar = (LinearLayout) findViewById(R.id.status_bar);
            if (statusBar != null) {
                statusBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(headerTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {

        // Delegates to the shared static checker with the key "material".
        return adManager.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }
}
