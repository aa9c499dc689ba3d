/*
 * Plays a playlist of audio tracks and streams on a screen with a track list, play, skip and next
 * buttons, a status line and an elapsed-time label. Playback runs in AudioService and downloads
 * run in AudioCacheService, both reached through bound ServiceConnections. The playlist is loaded,
 * expanded from resource arrays or saved by Radio234638_PlaylistManager, which reports back
 * through local broadcasts. Three BroadcastReceivers are registered in onStart and unregistered in
 * onStop; they turn those broadcasts into UI updates, and a runnable polls the playback position
 * once a second while playing. Per-track context menu entries set ringtones after permission
 * prompts, share, download or show track info in dialogs 2 and 3. Playlist order and repeat mode
 * are kept in shared preferences and copied onto each newly loaded playlist.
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
import android.widget.ListView;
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

/**
 * Acts as click listener for its own transport buttons, and as item-click and context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Radio234638 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen named
     * "material" can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate replaces it with ResourceColors.getDefaultColor, and
     * both share actions pass it to ResourceColors.getLabel for their fallback text.
     */
    int defaultColor = -1;
	/**
	 * Overwritten in onStart from PodcastPreferences.getStreamMode each time the activity becomes
	 * visible.
	 */
	private StreamMode streamType = StreamMode.STREAM;
	private SeekBar seekBar;
	private TextView statusView;
	private TextView timeText;
	/**
	 * Last text given to setStatusText, kept even when the view is missing. This lets
	 * onSaveInstanceState store it and lets the receivers compare it with the music_not_playing
	 * string.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton skipButton;
	private ImageButton nextButton;
	/**
	 * All three receivers are registered on this local manager in onStart and unregistered in
	 * onStop, so they only hear broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item used for the progress spinner; null until onCreateOptionsMenu keeps it,
     * and set back to null when the refresh action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should start but the menu item does not exist yet; onCreateOptionsMenu
     * consumes it through updateProgressFlag.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable from resources, which keeps the refresh action in the
     * options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown by this screen. When the bound service already holds a playlist that isSameAs
     * this one, onServiceConnected replaces this reference with the service's instance so both
     * share one current index and state.
     */
    private Playlist playlist;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. The same number
     * doubles as the storage permission request code, and pendingTrackIndex holds the row
     * position. Both are cleared together whenever a prompt is declined, cancelled or answered.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same Toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int textColor = -536870913;
    private int toolbarColor;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private PlaylistCacheTask playlistCacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceStarted is set as soon as a
     * bind is requested, so onStart does not request a second bind while the first is pending.
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioService audioService;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean canSetRingtone = false;
    private boolean canSetAlarm = false;
    private boolean canSetNotification = false;
    private boolean canShareItem = true;
    private boolean showShareAction = true;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheCallback pendingAction;
    /**
     * Visibility that the next blink tick applies to the time label; flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread that constructs an
     * activity; showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    // Toggles the time text visibility while blinking
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until timeText has been found. When blinkVisible is true the label is
            // shown, otherwise it is hidden, and then the flag flips so consecutive ticks
            // alternate.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played and
     * reset to -1 once both the playlist and the bound service are available, in
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback of track 0 on the same terms as autoPlayTrack. onCreate sets it to false,
     * and autoPlayTrack takes precedence when both are set.
     */
    private boolean autoPlayOnLoad;
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    // Track info dialog data
    private View trackInfoView;
    /**
     * Track info dialog contents. They are filled by showTrackInfo, written into the views by
     * onPrepareDialog, and saved and restored across recreation; a null or empty field hides its
     * row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Background task for track info
    AudioItem pendingItem;
    /**
     * Running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose download listener reported a status. isNewTrackHtml returns
     * false for it, so dialog 3 shows that stream without downloading again. Volatile, so a write
     * from whichever thread runs the callback is visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen. It is saved so a recreated activity
     * can reshow the dialog, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for one item; the result always goes through the share_message format.
     * After a title, the artist, album and year follow in parentheses, each only if non-empty and
     * comma separated: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     * Stream items then get a space and their uri appended. Without a title the uri alone is used,
     * and a null item formats an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        if (item == null) return getString(R.string.share_message, "");
        String title = "";
        if (item.title != null && item.title.length() > 0) {
            title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The three branches start from the first non-empty part so no leading comma appears:
            // album "B" and year "2001" with no artist give "(B, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) title += ", " + album;
                    if (hasYear) title += ", " + year;
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) title += ", " + year;
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }
            // The stream uri is appended only in the titled case; the else branch below already
            // uses the uri as the whole label.
            if (item.isStream()) {
                if (title.length() > 0) title += " ";
                title += item.uri;
            }
        }
        else {
            if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        String shareText = getString(R.string.share_message, title);
        return shareText;

    }

    /**
     * Converts a position in milliseconds into label text through TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it asks the
     * service for the full path and checks that the file exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Runs a ringtone request of type 1, 2 or 3 for a row once WRITE_EXTERNAL_STORAGE is granted.
     * Without the permission it records the request in the pending fields, then either explains
     * first in a confirm dialog or asks directly, using the type as request code.
     * onRequestPermissionsResult then resumes with pendingTrackIndex. With the permission already
     * granted, it starts the service at once.
     */
    private void startRingtoneWithPermission(int type, int trackIndex) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            pendingRequestCode = type;
            pendingTrackIndex = trackIndex;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // One listener serves both OK and Cancel; only OK leads to the system permission
                // prompt.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed, so it is the type
                                // stored above, and onRequestPermissionsResult can map it back to
                                // a ringtone type.
                                ActivityCompat.requestPermissions(Radio234638.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default: {
                                // Declining clears the pending request, so a later result callback
                                // or a return from settings cannot replay it.
                                pendingRequestCode = pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.need_storage_permission), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the request type onto RingtoneManager constants: 1 ringtone, 2 notification, 3
            // alarm. Any other value starts nothing.
            switch (type) {
                case 1:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so the pending fields go back to -1.
            pendingRequestCode = pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as
     * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast that follows.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.LOAD", null, Radio234638.this, Radio234638_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234638_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for item and shows dialog 2. It clears trackInfoTask and
     * pendingItem at once, so onSaveInstanceState stops saving the item and cancelling dialog 3 no
     * longer cancels a task. The rest is posted to the handler because this method is called from
     * task callbacks as well as from onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if(handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog(3)
                // builds it afresh and onPrepareDialog starts a new lookup.
                Radio234638.this.removeDialog(3);
                showingTrackInfo = true;
                String newline = System.getProperty("line.separator");
                // Without stats only the item title is shown, and the empty stats text makes
                // onPrepareDialog hide the stats row.
                if (stats == null || stats == TrackStats.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    trackInfoTitle = item.title;
                    String summary = stats.getSongTitle();
                    if(summary.length() > 0) {
                        // A non-empty song title from the stats goes under the item title after a
                        // blank line.
                        trackInfoTitle += newline + newline + summary;
                    }
                    // Five lines of stream statistics, one per string resource. streamStatus 0
                    // selects the prerecorded label and any other value selects the live label.
                    trackInfoShoutcast = getString(stats.streamStatus == 0 ? R.string.shoutcast_prerecorded : R.string.shoutcast_live) + newline +
                            getString(R.string.shoutcast_songs, stats.currentListeners, stats.uniqueListeners) + newline +
                            getString(R.string.shoutcast_bitrate, stats.bitrate) + newline +
                            getString(R.string.radio234638_shoutcast_listeners, stats.peakListeners) + newline +
                            getString(R.string.shoutcast_skips, stats.maxListeners);
                }
                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // three rows.
                trackInfoArtist = trackInfoAlbum = trackInfoYear = "";

                trackInfoDescription = item.description;
                // A new dialog starts at the top; a saved offset only matters when the dialog is
                // restored after recreation.
                trackInfoScrollY = 0;
                Radio234638.this.showDialog(2);
                isNewTrackHtml(item.uri);
            }
        });
    }

    /**
     * Applies a playback order to both the activity's playlist and the service's playlist, which
     * can be different objects. The enum name is stored under PLAYLIST_MODE, where getPlaylistMode
     * reads it back, and commit writes it synchronously. A toast appears only for a non-empty
     * message, so menu selections that pass null change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if(playlist != null) {
            playlist.playlistMode = mode;
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if(pl != null) {
            pl.playlistMode = mode;
        }
        // Save preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode for the repeat mode. The service is updated
     * through setRepeatMode, the activity playlist directly, and the name is stored under
     * REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save preference
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel wired to one listener, which tells them apart by the
     * which argument. cancelListener, when given, handles dismissal by back or an outside touch,
     * which presses neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        if(cancelListener != null) {
            b.setOnCancelListener(cancelListener);
        }
        b.create().show();
    }

    /**
     * True only when the service is bound and its playlist isSameAs this screen's playlist;
     * receivers and UI refreshes use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Shows either the play button or the skip button, never both. Skip appears only while playing
     * is true and the service plays this playlist; play appears otherwise. The buttons are looked
     * up on first use, so this works whether or not onCreate has already cached them.
     */
    private void updateTransportButtons(boolean playing) {
        boolean showPauseUi = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play_view);
        }
        if (playButton != null) {
            if (showPauseUi) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (skipButton == null) {
            skipButton = findViewById(R.id.skip_view);
        }
        if (skipButton != null) {
            if (showPauseUi) {
                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri except the one recorded in lastBadHtml.
     */
    private boolean isNewTrackHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * From API 23, changing system settings needs a separate write-settings grant. Earlier
     * releases grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then lets OK open the system write-settings screen for this package with
     * request code 50. onActivityResult resumes the request if the grant was given. Cancel or
     * dismissal clears the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_message), listener, cancelListener);
    }

    /**
     * Hands a freshly loaded playlist to the bound service while keeping the track the service is
     * on. If the service holds a playlist that is not isSameAs pl, the method returns and nothing
     * changes. If the service holds an equal but distinct instance, the current index is taken
     * from it when that index still points at the service's current item. Otherwise the service's
     * current item is searched in pl, first by item and then by uri; a match at position 7 makes 7
     * the index. The player state is copied before pl is set on the service.
     */
    private void applyLoadedPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != pl) {
                    if (!current.isSameAs(pl)) {
                        return;
                    }
                    // This index comes from the service's instance and is trusted only while it
                    // still points at the item the service reports as current.
                    int currentIndex = current.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = pl.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = pl.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            // With no current item in the service there is nothing to carry over.
                            currentIndex = -1;
                        }
                    }
                    // Only an index that pl accepts as valid is applied; otherwise pl keeps the
                    // current index it was loaded with.
                    if (pl.isValidIndex(currentIndex)) {
                        pl.setCurrentIndex(currentIndex);
                    }
                }
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            // Player type 3 is the value used by every service call and start intent in this
            // activity.
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages.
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
     * Picks the accent colour and tints the controls with it. swatchRgb -1 asks for a theme
     * colour: the contrast colour of the colorsTintTextColor attribute, and if that attribute is
     * missing the previous accent stays. textColor starts as the accent and is blended with the
     * theme text colour when the attribute exists. Play, skip and next images get the accent as a
     * SRC_IN filter, and the status and time labels get it as their text colour.
     */
    private void applyColorScheme(int swatchRgb) {
        if (swatchRgb == -1) {
            int attribTextColor = ThemeAttributes.resolveAttribute(this, R.attr.colorsTintTextColor);
            if (attribTextColor != 0) {
                swatchRgb = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attribTextColor));
                accentColor = swatchRgb;
            }
        } else {
            accentColor = swatchRgb;
        }

        textColor = accentColor;

        int attrib = ThemeAttributes.resolveAttribute(this, R.attr.colorsTintTextColor);
        if (attrib != 0) {
            textColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attrib), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play_view);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.skip_view);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.status_view);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_view);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.next_view);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates a row and starts SetRingtoneService for it. Each failure shows a long toast and
     * stops: external storage not mounted, no playlist, no valid item, a stream item, or a call
     * ringtone on a device without telephony. The intent carries the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        // Is external storage available?
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.no_storage_for_ringtone, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Stream items are refused for every ringtone type.
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.no_item_for_ringtone, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only set call ringtone on devices that have telephony
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.no_telephony, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the time label on first lookup. Unlike statusView and seekBar, onStop does not clear
     * this reference.
     */
    private void setNowPlayingText(String text) {
        if (timeText == null) {
            timeText = findViewById(R.id.time_view);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Selects and starts a track. The index is set on the playlist, but the item is checked
     * through the adapter, and nothing is sent unless the service reference exists. The service
     * gets this playlist with autoplay off and a play intent carrying the index. statusView is
     * dropped so that refreshPlaybackUi, which sets status text only while statusView is null,
     * writes the new now-playing text. If the service is not bound, a bind is requested and
     * onServiceConnected refreshes the UI.
     */
    private void playTrackAt(int trackIndex) {
        final int index = trackIndex;
        if (playlist != null) {
            // Set the current track
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio234638.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
                startService(intent);
                statusView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so it can be saved and compared later. The
     * view is looked up again after onStop or playTrackAt has cleared it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (statusView == null) {
            statusView = findViewById(R.id.status_view);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.ringtone_type_alarm);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.ringtone_type_notification);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone_type_ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased plus the suffix.
     */
    private static String getEventName(){
        String actName = "Radio";
        return actName.toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row position as its item id
     * and its action as its group id, which onContextItemSelected decodes: 6 is track info, 1 to 3
     * are the three ringtone entries, and 4 is share. Out-of-range positions add nothing, and a
     * null item gets the share-playlist header without an info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.track_info_menu);
        }
        else {
            menu.setHeaderTitle(R.string.share_playlist);
        }

        // Only add the call ringtone option if enabled and on a telephony device.
        if(canSetRingtone && hasTelephony())  {
            menu.add(1, position, Menu.NONE, R.string.set_ringtone);
        }
        if(canSetAlarm) {
            menu.add(2, position, Menu.NONE, R.string.set_alarm_ringtone);
        }
        if(canSetNotification) {
            menu.add(3, position, Menu.NONE, R.string.set_notification_ringtone);
        }
        if(canShareItem) {
            menu.add(4, position, Menu.NONE, R.string.share_track);
        }
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action. Groups 1 to 4 and 6 come from onCreateItemContextMenu; the others start downloads,
     * cancel or delete cached files, play, step, or reset a track's stored progress. Once a known
     * group is reached the method returns true, even when that group's guard fails. Unknown groups
     * and invalid positions go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position  = item.getItemId();
        if (position != ListView.INVALID_POSITION) {
            int groupID = item.getGroupId();

            if (groupID == 6) {
                // Show the track info for this item
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.type.isStream();
                        // onPrepareDialog for dialog 3 reads pendingItem to choose and start the
                        // lookup.
                        pendingItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            switch(groupID) {
            case 1:
                if (canSetRingtone) {
                    final int trackIndex = position;
                    // The write-settings grant is checked first, and startRingtoneWithPermission
                    // then checks storage access, so up to two prompts can come before the service
                    // starts.
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetAlarm) {
                    final int trackIndex = position;
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetNotification) {
                    final int trackIndex = position;
                    if (canWriteSettings()) {
                        startRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (canShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem share = playlist.getItem(position);
                        if (share != null) {
                            String label = buildTrackLabel(share);
                            // An empty share text falls back to the label built from defaultColor.
                            if (label.length() == 0) {
                                label = getString(R.string.share_message, ResourceColors.getLabel(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, label);
                        } else {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. PendingIntents with equal request codes and matching intents are
                        // otherwise shared, because extras do not count in that match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234638_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                        }
                        // The playlist reload request travels inside the play intent as its own
                        // PendingIntent, again with a fresh request code.
                        Intent loadIntent = Radio234638_PlaylistManager.createLoadIntent(this, "Radio234638_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Wraps the play request so it can go to the cache service along with the
                        // download; a null result aborts with a download_error toast.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly. Otherwise the same
                        // uri, autoplay flag and PendingIntent go through a DOWNLOAD start intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // Only downloadable, non-stream items are queued. The bound service is used
                    // when available; otherwise a DOWNLOAD intent with autoplay off is sent.
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the group reaches the final
                // return true with nothing done.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both behave like a row tap.
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Previous and next are sent only when the service plays this playlist and the row
                // is playable.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the row's stored progress to 0. When the service is playing this
                // playlist, playback is stopped first; otherwise the reset needs the cache
                // service. The list is redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Deletes the cached file for the row, either through the bound service or
                    // through a DELETE start intent.
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", deleteItem.uri);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Receives the bound AudioService and reconciles it with this screen. It first refreshes the
     * playback UI and stops the blink when this playlist is paused. An empty service playlist is
     * then replaced by this one, while an equal service playlist replaces this screen's reference,
     * so both share one instance and the adapter shows it. Finally any pending autoplay request
     * runs, autoPlayTrack before autoPlayOnLoad, and both are cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }
            // Initialize the audio service
            if (playlist != null && audioService != null) {
                // Try to get a reference to the current playlist
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Set the current playlist
                    playlist = currentPlaylist;
                    // Initialize the current state
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache index is opened from audio_cache.dat and this activity's own cache
     * file is merged into it with mergeAndDelete. On disconnect, the pending action is dropped
     * along with the flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio234638_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with current
     * playback, off the UI thread. The activity field must be set before execute, because
     * doInBackground reads everything through it. The loop checks isCancelled, so the cancel in
     * onStop stops it between items, and the Boolean result tells onPostExecute whether to redraw
     * the list.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio234638 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                final boolean wifi = ConnectivityHelper.isWifi();
                final boolean isOnline = ConnectivityHelper.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Branch with a bound service. For each tracked item, the downloaded flag is
                    // cleared unless the device is on wifi and the file is present. A DOWNLOADED
                    // state becomes the downloaded flag when on wifi with the file present, and
                    // NONE otherwise. Queued items start downloading while online, and PLAYING or
                    // STREAMING entries that are not the current item become STOPPED.
                    int i, count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    // Download mode was enabled on this item. Clear it unless we are on wifi
                                    // and the file for this item exists
                                    if (!(wifi && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If we are using wifi and the local file exists, then update status
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading the queued item if not restricted
                                    if(item.isDownloadable() && !item.type.isStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isItem)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the playing playlist gets its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other service state it is left as is.
                            if (isCurrentPlaylist && isItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled. Items needing no change are skipped with continue, so changed is
                    // set only by real updates.
                    int i, count = activity.playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // If we are using wifi and the local file exists, then update status
                                    if (wifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService svc = activity.audioCacheService;
            }
            return new Boolean (changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the run finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED install the new playlist
     * with the saved repeat and order preferences, reconcile it with the service and redraw the
     * list. LOADED also saves the playlist and refreshes the playback UI, while EXPANDED stops the
     * refresh spinner. NOT_LOADED falls back to expanding from resources, and errors stop the
     * spinner only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service was using the same playlist then update it
                boolean useNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio234638.this.playlist));

                // Preserve repeat and order preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both preferences are read before the assignment, so when nothing is stored the
                // fallbacks in getRepeatMode and getPlaylistMode still see the old playlist.
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();

                // A null result from getCurrentPlaylist leaves the screen and the service
                // unchanged.
                Playlist newPlaylist = Radio234638_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    // Set the new playlist
                    playlist = newPlaylist;

                    // Restore the current playback mode settings
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;

                    applyLoadedPlaylist(playlist);

                    // Update the user interface
                    refreshPlaylistAdapter();

                    // Save the playlist
                    savePlaylist();

                    // Don't set the audio service to use the new playlist unless the service
                    // was using the old playlist
                    if(useNew) {
                        // The service gets the new playlist only when it was following the old
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // A paused service on this playlist means the time label should stop blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.stop();
                        }
                    }
                }
                return;
            } else if("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so expand it from the resources
            	expandPlaylist();
            } else if("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service was using the same playlist then update it
                boolean useNew = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve repeat and order preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playbackOrder = getPlaylistMode();

                Playlist newPlaylist = Radio234638_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore the current playback mode settings
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;

                    applyLoadedPlaylist(playlist);

                    // Update the user interface
                    refreshPlaylistAdapter();

                    if(useNew) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylist stops once expansion is reported, whether
                // or not a playlist came back.
                hideRefreshItem();
            } else if("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws for a name that PlaylistStatus
                // does not define.
                String arg = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if(arg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(arg);
                    switch(status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    // Only an expansion error ends the spinner; load and save errors leave the UI
                    // as it is.
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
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
     * Turns playback broadcasts into UI updates and ignores all of them while the service is
     * unbound or plays another playlist. STATE_CHANGED switches buttons, blinking, seek bar and
     * status by state, then redraws the list. POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED update
     * the labels, and ERROR shows its message as the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                case Playing:
                    refreshPlaybackUi();
                    updateTransportButtons(true);
                    if (blinkController != null && timeText != null) {
                        blinkController.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updateTransportButtons(false);
                    if (blinkController != null) {
                        blinkController.stop();
                    }
                    break;
                case Stopped:
                    // Stopped resets the seek bar and time to zero and clears the status unless it
                    // already shows the not-playing message.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setNowPlayingText("0:00");
                    updateTransportButtons(false);
                    if (blinkController != null && timeText != null) {
                        blinkController.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.music_not_playing))) {
                        setStatusText("");
                    }
                    break;
                // Preparing already shows the pause UI and the service's now-playing text, and
                // rewinds the seek bar and the time label.
                case Preparing:
                    if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    updateTransportButtons(true);
                    if (blinkController != null && timeText != null) {
                        blinkController.start();
                        timeText.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setNowPlayingText("0:00");
                    break;
                default:
                    break;
                }
                // Every state change that reaches this point redraws all rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position in milliseconds is used directly as seek bar progress and is
                    // formatted by TimeFormatter for the label.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setNowPlayingText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    setNowPlayingText(formatTime(position));
                }
            } else if("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the not-playing message. While the service is stopped,
                // non-empty text is replaced by an empty string if the current status is anything
                // other than that message; if the status is that message, the new text is shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.music_not_playing))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.music_not_playing);
                }
                setStatusText(text);
            } else if("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes
            } else if("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (text != null) {
                    setStatusText(text);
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
     * Rebuilds the playlist from resource arrays through the manager service. A builder with the
     * path, the automatic build type, the saved order and repeat OFF is stored with
     * setCurrentPlaylist before the EXPAND intent starts. The intent names the four resource
     * arrays and the JSON file, and asks for a save after expansion. The spinner starts here, and
     * PlaylistManagerReceiver stops it when EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        // Load items from the resource file and start the service to expand the list
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234638_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio234638/radio_playlist_226377_241078_234638";
        builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        // Repeat is OFF here, but the receiver copies the saved repeat mode onto the expanded
        // playlist.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio234638_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_items);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234638_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateProgressFlag();
    }

    /**
     * On the first call this creates the adapter, with this activity as click and context-menu
     * listener; later calls give the existing adapter the current playlist. The list then scrolls
     * to the listIndex saved by savePlaybackState. When the service is bound, a pending autoplay
     * request is consumed. Track autoPlayTrack, or track 0 for autoPlayOnLoad, is played only if
     * the service is active or paused on another playlist, and the flags are cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.playlist_item));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        int firstVisible = 0;
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            firstVisible = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnLoad = false;
            }
            else if (autoPlayOnLoad) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position goes instead
     * into the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins, and valueOf throws if it is not a RepeatMode name. Otherwise the
     * playlist's mode is used, or OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String saved = getPrefs().getString("REPEAT_MODE", null);
        if (saved != null) {
            return Playlist.RepeatMode.valueOf(saved);
        }
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Takes the order from the stored name first, then from the activity playlist, then from the
     * service, and uses SEQUENTIAL when none of these is available.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistMode mode = saved != null ? Playlist.PlaylistMode.valueOf(saved) : null;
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
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        // Save the current list position preference
        if (layoutManager != null) {
            final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int firstIndex = firstVisible != -1 ? firstVisible : 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * True when the device reports a phone type other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Starts the refresh spinner now if the menu item exists. Otherwise it records that the
     * spinner must start when onCreateOptionsMenu finds the item.
     */
    private void updateProgressFlag() {
        if(refreshMenuItem != null) {
            MenuItemProgress.start(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the spinner and drops any deferred start.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemProgress.stop(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings labels and buttons in line with the service, but only for this playlist. While the
     * service is active, status text is set only when statusView is not yet cached. The time label
     * shows the service position, or 0:00 for -1, and progressRunnable is scheduled one second
     * later while playing. Otherwise the time resets to 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;
        if (audioService.isActive()) {
            if (statusView == null) {
                setStatusText(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setNowPlayingText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeText != null) {
                timeText.postDelayed(progressRunnable, 1000);
            }
        } else {
            setNowPlayingText("0:00");
        }
        updateTransportButtons(audioService.isPlaying());
    }

    /**
     * The playlist is published with setCurrentPlaylist before the SAVE intent starts, the same
     * handoff that expandPlaylist uses.
     */
    private void savePlaylist() {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.action.SAVE", null, Radio234638.this, Radio234638_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234638_playlist.json");
        Radio234638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Polls the service position once a second while it plays, updating the seek bar when present
     * and the time label. It reschedules itself on whichever view it updated and stops once
     * isPlaying is false. A position of -1 shows 0:00 and is passed to the seek bar unchanged.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setNowPlayingText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setNowPlayingText(formatTime(position));
                    } else {
                        setNowPlayingText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the options menu. The share action is either forced into the toolbar with a white
     * share icon or removed. The refresh item is kept only when needRefreshAction is set, and a
     * deferred spinner start is then carried out now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_options, menu);
        if(showShareAction) {
            MenuItem item = menu.findItem(R.id.share_action);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_white_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share_action);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh_action);
            if(progressWhenReady) {
                updateProgressFlag();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh_action);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles option items, and anything left unhandled goes to super. Shuffle and sequential
     * change the order silently but leave handled false, so super also sees them; the repeat
     * choices need a playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.playlist_order_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.playlist_order_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.next_view:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text comes from the service's now-playing text, ignoring the not-playing
            // message, plus the stream uri for stream items. Without an active service it is the
            // label of the playlist's current item, and an empty result uses the default-colour
            // label.
            case R.id.share_action: {
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.music_not_playing))) {
                        msg = getString(R.string.share_message, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.share_message, ResourceColors.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Saves the scroll position before expansion rebuilds the list.
            case R.id.refresh_action: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.html_menu_item: {
                Toast.makeText(this, R.string.local_vs_web_message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play hands this playlist to the
     * service and plays its current index, or index 0 without a playlist; skip and next send the
     * previous and next actions. random_view pauses this playlist's playback, or else shuffles the
     * list. forward_view stops playback, or else switches the playlist to manual add mode.
     * mode_view toggles the order, and repeat_view cycles OFF, ONE_TRACK, ALL_TRACKS, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play_view) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.skip_view) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next_view) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.random_view) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.forward_view) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.mode_view) {
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_mode_toast));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.sequential_mode_toast));
                }
        } else if (id == R.id.repeat_view) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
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

    /**
     * Request 50 returns from the write-settings screen. With the grant, the stored ringtone
     * request is retried through the storage check; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Retry the operation now that we have permission
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Cancel pending operation
                pendingRequestCode = pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from startRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. A grant starts the service for pendingTrackIndex, and the pending
     * fields are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner into templateview_layout after the base class handles the delayed load.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.templateview_layout));
    }

    @Override
    protected void setContentView() {
        // Uses the material layout for this screen.
        setContentView(R.layout.material);
    }

    @Override
    protected void onUserLeaveHint() {}

    // Analytics override functions
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_title_radio234638);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Theme override functions
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Navigation override functions
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.ParentActivityNames);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets up the views and the playlist. After the toolbar, the info bar and the button
     * listeners, the RecyclerView gets a linear layout. Saved state restores the dialog and flag
     * fields, and the intent may request autoplay. Unless the manager is already loading or
     * expanding, an expandable playlist is loaded asynchronously and a plain one is built from
     * resources and shown at once; while the manager is busy, only the flags and the spinner are
     * set. Volume keys, banner, rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.activity_title_radio234638);

        final ViewStub stub = (ViewStub) findViewById(R.id.infobar_layout);
        if (stub != null) {
            stub.setLayoutResource(R.layout.infobar_layout);
            stub.setInflatedId(View.NO_ID);

            // Inflate the stub
            final View view = stub.inflate();
            // A stub that inflates to nothing is hidden.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play_view);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (skipButton == null) {
            skipButton = findViewById(R.id.skip_view);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        if (nextButton == null) {
            nextButton = findViewById(R.id.next_view);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.listview);
        // improve performance if you know that changes in content
        // do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ResourceColors.getDefaultColor(this);
        }

        boolean retainedTaskForThisActivity = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored dialog or lookup marks this as a recreated activity, which changes the
            // load age below.
            retainedTaskForThisActivity = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Load background task if started (may be null)
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                retainedTaskForThisActivity = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist  = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear  = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // Check whether the service is loading or expanding the playlist
        if(!Radio234638_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);
            // Start loading the playlist, or build it from the resources
            if (playlistExpandable) {
                // Need to show an indication of progress in this activity
                needRefreshAction = true;
                // When recreated with track info on screen or loading, the load gets age 0;
                // otherwise it gets 86400000 ms, which is 24 hours.
                long age = retainedTaskForThisActivity || showingTrackInfo ? 0 : 86400000L;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234638/radio_playlist_226377_241078_234638";
                builder = builder.fromResources(this, R.array.playlist_files, R.array.playlist_items,
                        R.array.playlist_descriptions, R.array.playlist_track_types);
                builder.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } // End if loading an expanding playlist not in progress
        else {
            // A fresh activity recomputes the flags, while a recreated one keeps the flags
            // restored from saved state.
            if(savedInstanceState == null) {
                // Activity newly created so reset state
                playlistExpandable = Playlist.isExpandable(this, R.array.playlist_track_types, R.array.playlist_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio234638_PlaylistManager.isExpanding(this)) {
                // Add a progress indicator to the action bar
                updateProgressFlag();
            }
        }

        // Volume controls in audio mode(rather than VOIP,... mode)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad to the template view
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.templateview_layout));

        // Record display rotation
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }


        // Apply the initial colors
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and for scroll
     * saving; OK or cancel clear showingTrackInfo, so it is not reshown after recreation. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        View view;
        switch (id) {
            case 2:
                // Show track info
                LayoutInflater li = LayoutInflater.from(this);
                view = li.inflate(R.layout.track_info, null);
                trackInfoView = view;

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Nothing is undone unless a task is running. Removing the dialog makes
                        // the next showDialog(3) create and prepare it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio234638.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the track info fields into its rows, hiding each row and its separator
     * when the field is empty. For dialog 3, starts the lookup for pendingItem: streams use a
     * Downloader unless their uri failed before, asset items read their file descriptor, and other
     * items use a TrackInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        switch (id) {
            case 2:
                // Show track info
                if(!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                view = trackInfoView;

                TextView tv = (TextView) view.findViewById(R.id.track_info_title);
                if (tv != null) {
                    // An empty or null title shows the no_detail_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.no_detail_title));
                }
                View tableRow = view.findViewById(R.id.artist_row);
                View separator = view.findViewById(R.id.artist_separator);
                tv = (TextView) view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tableRow = view.findViewById(R.id.album_row);
                separator = view.findViewById(R.id.album_separator);
                tv = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tableRow = view.findViewById(R.id.year_row);
                separator = view.findViewById(R.id.year_separator);
                tv = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tableRow = view.findViewById(R.id.sc_info_row);
                separator = view.findViewById(R.id.sc_info_separator);
                tv = (TextView) view.findViewById(R.id.sc_info_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                tableRow = view.findViewById(R.id.desc_row);
                separator = view.findViewById(R.id.desc_separator);
                tv = (TextView) view.findViewById(R.id.desc_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scroll to last position
                        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.detail_scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the current pass, once the
                            // description text has been set.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;
            case 3:
                // With no item to look up, the dialog removal is posted to run on a later loop
                // pass instead of inside this callback.
                if(pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio234638.this.removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingItem;
                // A stream whose earlier download reported a status is shown right away with empty
                // stats.
                if (item.type.isStream()) {
                    // If this page failed before then don't reload
                    if (!isNewTrackHtml(item.uri)) {
                        // Show the track as is
                        showTrackInfo(item, TrackStats.empty());
                    } else {
                        pendingItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onTrackStats(TrackStats stats) {
                                showTrackInfo(item, TrackStats.empty());
                            }

                            @Override
                            public void onStatus(String html, int status) {
                                // Records the uri so the next request for this stream skips the
                                // download.
                                lastBadHtml = item.uri;
                            }
                        };
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackStats newStats) {
                            showTrackInfo(item, newStats);
                        }
                    };
                    if (item.isAsset()) {
                        AssetFileDescriptor assetFD;
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path is folder/uri, or uri alone for a null or empty
                            // folder: folder "music" and uri "a.mp3" give "music/a.mp3".
                            String path = folder ==  null || "".equals(folder) ? uri : folder + "/" + uri;
                            assetFD = getAssets().openFd(path);
                            assetTask.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves what onCreate restores: the loading item, the last failed uri, the dialog fields, the
     * scroll offset while the dialog is shown, the spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save background task if one is active
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.detail_scrollview);
            if (view != null) {
                // The live scroll offset replaces the stored one only while the dialog is shown.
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

    /**
     * Reads the stream mode and binds to AudioService with a START intent unless it is bound or a
     * bind is already pending. It then registers each local receiver that onStop left unregistered
     * and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamMode(this);

        // Bind to the audio service if not running or bound
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Create and initialize a local receiver for internal app broadcasts
        if(audioServiceReceiver == null) {
            // Initialize the broadcast intent receiver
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

        // Create and initialize a local receiver for internal app broadcasts
        if(ringtoneReceiver == null) {
            // Initialize the broadcast intent receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and initialize a local receiver for internal app broadcasts
        if(playlistReceiver == null) {
            // Initialize the broadcast intent receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving, unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            // Update playlist if modified
            if(!Radio234638_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Kill any running playlist cache updates
        if(playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbind from audio services
        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister audioServiceReceiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtoneReceiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlistReceiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later updates look them up again; only the Stopped handler
        // looks up seekBar again.
        statusView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending track info lookup and drops the item and service references before the
        // base class runs its destroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity returns with an expandable playlist, the playlist is fetched again
        // according to the manager status: EXPANDED expands again and SAVED reloads with a 24-hour
        // age limit. Other statuses do nothing, and the banner helper is reset first.
        if(playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234638_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the super so that it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int fillColor, int textColor) {
        // A fillColor of -1 leaves the info bar colour unchanged. textColor goes to
        // applyColorScheme, where -1 again means the theme colour is used.
        if(fillColor != -1) {
            toolbarColor = fillColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.infobar_layout);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(textColor);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current playlist state
        savePlaybackState();
        retainedInstance = false;
    }

}
