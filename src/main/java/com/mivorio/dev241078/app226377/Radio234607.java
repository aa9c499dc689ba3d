/*
 * Drives a radio station screen: it shows the station's playlist in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state, position and now-playing text
 * through local broadcasts handled by AudioServiceReceiver. The playlist is built straight from
 * resource arrays, or, when it is expandable, through the Radio234607_PlaylistManager service.
 * That service's loaded, expanded and error broadcasts are turned into a new activity playlist by
 * PlaylistManagerReceiver, and syncServicePlaylist reconciles it with the service's copy.
 * Per-track context menu actions fetch track info behind a progress dialog, share text, set
 * ringtones after a write-settings and storage-permission chain, and start or cancel cache
 * downloads. onStart binds the service and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them.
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
import unnamed.IdGenerator;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.MenuItemProgress;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.ResourceColors;
import unnamed.ServiceBinder;
import unnamed.Downloader;
import unnamed.StreamMode;
import unnamed.ThemeAttributes;
import unnamed.TimeFormatter;
import unnamed.TrackInfoLoader;
import unnamed.TrackInfoTask;
import unnamed.TrackStats;

/**
 * Besides handling the player bar buttons through onClick, the activity is passed to
 * PlaylistAdapter as both its item click listener and its context menu listener. Playlist rows
 * therefore call back into onItemClick to play a track and into onCreateItemContextMenu to build
 * that row's menu.
 */
public class Radio234607 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Static Constants
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
     * Preparing PROGRESS_DIALOG is what actually starts a track info fetch, and that fetch ends by
     * showing TRACK_INFO_DIALOG.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Media
    private StreamMode playerMode = StreamMode.STREAM;

    /**
     * Both receivers are created and registered in onStart only while null, then unregistered and
     * set back to null in onStop, so a null value means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Listens for the two SetRingtoneService actions registered in onStart.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * A single Toast is reused by showToast, so a quick second message replaces the first one's
     * text instead of queueing another toast.
     */
    private Toast toast = null;

    // Controls
    private int accentColor = -536870913;
    /**
     * Filled by applyThemeColor from accentColor, blended with the theme's stationAccentColor when
     * that attribute resolves; until then it holds the same initial value as accentColor.
     */
    private int darkAccentColor = -536870913;
    private int toolbarColor;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. With the values they start with, only the track info and share
     * entries ever reach a row's menu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon; when
     * false the item is removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * Flipped on every blinkTimer tick. It is read before being flipped, so starting from false
     * the first tick hides positionText and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed. showTrackInfo and the progress dialog path post
     * their dialog work through it, so task callbacks do not touch dialogs directly.
     */
    private final Handler handler = new Handler();
    /**
     * View references are looked up lazily by setTitleText, setPositionText and updatePlayButtons.
     * onStop sets nowPlayingText and seekBar back to null, so the next use looks them up again.
     */
    private TextView nowPlayingText;
    private TextView positionText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton skipButton;
    /**
     * Assigned unconditionally in onCreate. The broadcast receivers, onClick and playTrack call
     * getAdapter on it without a null check, so it has to exist before any of them runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and kept so onPrepareDialog can fill its
     * sections and onSaveInstanceState can read the description scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields below hold the dialog content. showTrackInfo sets them,
     * onPrepareDialog displays them, and the instance-state bundle carries them across recreation
     * so the dialog comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The refresh menu item, set only when refreshActionNeeded is true. While it is null,
     * showExpandProgress cannot animate anything and records the request in startProgressWhenReady
     * instead.
     */
    private MenuItem expandMenuItem;

    // Pending storage permission request
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this is the ringtone request in flight, with -1
     * meaning none. Both are set before any dialog or permission prompt, because the answer
     * arrives later in a dialog listener, onActivityResult or onRequestPermissionsResult, and each
     * outcome clears them back to -1.
     */
    private int pendingPermissionIndex = -1;

    // Rotation check
    private int rotation = -1;

    // Track info
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. It is set by the context menu before PROGRESS_DIALOG is
     * shown and saved under "GettingTrackInfo". A non-null value restored in onCreate makes the
     * playlist load with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * A stream uri equal to this value skips the live stats request and shows empty stats.
     * volatile makes a write from one thread visible to reads on another; the value is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask currentTask;

    // Data
    private Playlist playlist;
    /**
     * Last text passed to setTitleText. It is kept even when the view is absent so it can be saved
     * and restored, and it is compared with the status_idle string to decide when the title should
     * be blanked.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the
     * PlaylistManager service. It controls loading in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;

    private boolean serviceBindRequested; // Avoid sending multiple bind intents
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. Together with
     * serviceBindRequested it keeps onStart from issuing a second bind while one is pending or
     * active.
     */
    private boolean serviceBound;
    /**
     * Assigned only through audioCacheConnection. Each cache action in onContextItemSelected
     * except cancel falls back to starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheCallback cacheTask;
    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled between tracks so the
     * cancel stops its loop early.
     */
    private CacheSyncTask expandTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it is saved as
     * "NeedRefreshAction".
     */
    private boolean refreshActionNeeded;
    /**
     * A request to animate the refresh item that was made before the menu existed.
     * onCreateOptionsMenu honours it, and both progress helpers clear it once it is acted on or
     * hidden.
     */
    private boolean startProgressWhenReady;

    private boolean autoPlayPending;
    /**
     * Track index from the launch extra "AutoPlayTrack", with -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service plays it,
     * then resets it to -1 so it plays only once.
     */
    private int autoPlayIndex = -1;
    /**
     * LocalBroadcastManager, so the three receivers only get broadcasts sent through it inside
     * this process.
     */
    private LocalBroadcastManager receiverRegistrar;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Builds the share text for one track. A non-empty title is followed by the non-empty album,
     * artist and year in parentheses, joined by ", ", and streams also get their uri after a
     * space. For title "Song", artist "Band", year "1999" and no album the text is "Song (Band,
     * 1999)", and a stream with uri "s1" gives "Song (Band, 1999) s1". With no title the uri alone
     * is used; with neither, an empty string. The result is then passed through the
     * share_now_playing format.
     */
    private String formatTrackTitle(AudioItem track) {
        String title = "";

        if (track != null) {
            String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                final String album = track.album;
                final String artist = track.artist;
                final String year = track.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are opened only when at least one extra field exists, so a bare
                // title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(128);
                    sb.append(trackTitle).append(" (");

                    if (hasAlbum) {
                        sb.append(album);

                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);

                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }

                    sb.append(")");

                    trackTitle = sb.toString();
                }

                // For streams the uri is appended after a space, since the listener needs it to
                // reach the stream.
                if (track.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += track.uri;
                }

                title = trackTitle;
            } else {
                // With no title, the uri stands in for it; when the uri is also null or empty the
                // title stays "".
                String url = track.uri;

                if (url != null && url.length() > 0) {
                    title = track.uri;
                }
            }
        }

        // The built text is inserted into the share_now_playing format string.
        return getString(R.string.share_now_playing, title);
    }

    /**
     * Runs the storage step of the ringtone flow. The request code and row index are stored first,
     * because the rationale dialog and onRequestPermissionsResult answer asynchronously and read
     * them back. If the permission is already granted, the request code is mapped straight to the
     * matching RingtoneManager type and startSetRingtone runs at once. Otherwise the user sees the
     * rationale when the platform asks for one, or the system prompt directly.
     */
    private void ensureStoragePermission(final int requestCode, int listIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = listIndex;

        // See if we have permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.storage_permission_rationale);

                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Uses the stored pendingPermissionRequest, so
                            // onRequestPermissionsResult receives the same code that started the
                            // flow.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(
                                        Radio234607.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Negative and any other button share this branch; like a cancel, they
                            // end the flow by clearing both pending values.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have storage permission -- set the ringtone
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE_RINGTONE:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_RINGTONE_NOTIFICATION:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_RINGTONE_ALARM:
                    startSetRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // No callback follows when permission was already held, so the pending pair is cleared
            // here.
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, where lifetime is the
     * maximum age in milliseconds passed along to it. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long lifetime) {
        // Start the intent to load the saved playlist
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.LOAD", null,
                this, Radio234607_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetime);

        // The service is started rather than bound, so its result can only come back through the
        // local broadcasts registered in onStart.
        startService(intent);
    }

    /**
     * Receives the outcome of every info fetch path, including a null or empty TrackStats on
     * failure. The dialog work is posted to handler, then removes the progress dialog and fills
     * the fields that onPrepareDialog reads.
     */
    void showTrackInfo(final AudioItem track, final TrackStats trackStats) {
        // Cleared before the post runs, so an instance-state save in between no longer records a
        // fetch in progress.
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // Null, or the TrackStats.empty() instance (compared by reference), means no
                    // live stats: only the title is shown and the stats section stays hidden.
                    if (trackStats != null && trackStats != TrackStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title reported by the stream is added below the track title,
                        // after a blank line.
                        if (trackStats.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + trackStats.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // Builds the stats block one item per line: online or offline, current and
                        // unique listeners, peak, maximum and bitrate, each separated by the
                        // platform line separator.
                        trackInfoShoutcast =
                                getString(trackStats.streamStatus != 0 ? R.string.stream_online : R.string.stream_offline)
                                        + lineSeparator
                                        + getString(R.string.stream_listeners, trackStats.currentListeners, trackStats.uniqueListeners)
                                        + lineSeparator
                                        + getString(R.string.stream_peak_listeners, trackStats.peakListeners)
                                        + lineSeparator
                                        + getString(R.string.stream_max_listeners, trackStats.maxListeners)
                                        + lineSeparator
                                        + getString(R.string.stream_bitrate, trackStats.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset on every call, so onPrepareDialog hides
                    // those sections; only title, stats and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new result always opens scrolled to the top, while a restored dialog keeps
                    // the offset saved in the bundle.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which reads the fields set above, so they have to be assigned before this
                    // call.
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, which may be the
     * same object, stores the mode's enum name under PREF_PLAYLIST_MODE and shows the message when
     * one is given. A null or empty message shows nothing, which the options menu relies on.
     */
    private void setPlaybackOrder(Playlist.PlaylistMode newOrder, String displayMessage) {
        if (playlist != null) {
            playlist.playlistMode = newOrder;
        }

        Playlist serviceOrder = audioService != null ? audioService.getPlaylist() : null;

        if (serviceOrder != null) {
            serviceOrder.playlistMode = newOrder;
        }

        SharedPreferences prefs = getAudioPrefs();
        SharedPreferences.Editor e = null;

        // commit() writes synchronously, so the preference is stored before the toast appears.
        if (prefs != null && (e = prefs.edit()) != null) {
            e.putString(PREF_PLAYLIST_MODE, newOrder.name());
            e.commit();
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Same pattern as setPlaybackOrder, but the service is updated through its setRepeatMode call,
     * and the value is stored under PREF_REPEAT_MODE. onClick passes a message; the options menu
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        final SharedPreferences prefs = getAudioPrefs();
        SharedPreferences.Editor e;

        if (prefs != null && (e = prefs.edit()) != null) {
            e.putString(PREF_REPEAT_MODE, newMode.name());
            e.commit();
        }

        if (displayMessage != null && displayMessage.length() > 0) {
            showToast(displayMessage);
        }
    }

    /**
     * Builds a two-button confirm dialog. The same listener handles OK and Cancel, so it has to
     * switch on the button value, while back or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when playback is starting and this screen's playlist is the one
     * the service plays; in every other case the play button is shown. Each button is looked up on
     * first use and skipped if the layout lacks it.
     */
    private void updatePlayButtons(boolean isStarting) {
        final boolean showPause = isStarting && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playButton);
        }

        if (playButton != null) {
            if (showPause) {
                // Show pause button, hide play button
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pauseButton);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml, so a null uri never triggers a live
     * stats request.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs the write-settings step of the ringtone flow on devices that need it. The request is
     * stored, and OK opens the system screen for this package. onActivityResult then continues
     * with ensureStoragePermission when the right was granted, or clears the request when it was
     * not.
     */
    private void showSettingsPrompt(final int requestCode, int listIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = listIndex;

        String message = getString(R.string.write_settings_rationale);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and then only has
     * its text replaced and is shown again.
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
     * Applies the station accent to the player bar. A primaryColor of -1 means no color was
     * supplied, so the accent becomes the contrast color of the theme's stationAccentColor; if
     * that attribute does not resolve, accentColor keeps its previous value. The play, pause and
     * skip icons are tinted SRC_IN with the accent, and the two texts take it as their text color.
     */
    private void applyThemeColor(int primaryColor) {
        if (primaryColor == -1) {
            int titleColorResId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);

            if (titleColorResId != 0) {
                primaryColor =
                        accentColor = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, titleColorResId));
            }
        } else {
            accentColor = primaryColor;
        }

        // The dark variant starts as the accent and is replaced by a blend of the theme color and
        // the accent whenever the attribute resolves.
        darkAccentColor = accentColor;

        int titleColorResId = ThemeAttributes.resolveAttribute(this, R.attr.stationAccentColor);

        if (titleColorResId != 0) {
            darkAccentColor = ThemeAttributes.blendColor(
                    ThemeAttributes.getColor(this, titleColorResId), accentColor);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.playButton);

        if (playButtonView != null) {
            playButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pauseButton);

        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingTextView = (TextView) findViewById(R.id.nowPlayingText);

        if (nowPlayingTextView != null) {
            nowPlayingTextView.setTextColor(accentColor);
        }

        TextView positionTextView = (TextView) findViewById(R.id.positionText);

        if (positionTextView != null) {
            positionTextView.setTextColor(accentColor);
        }

        ImageView skipButtonView = (ImageView) findViewById(R.id.skipButton);

        if (skipButtonView != null) {
            skipButtonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates and hands a ringtone job to SetRingtoneService. It needs mounted external storage,
     * a playlist, a valid row index and a non-stream track, and for TYPE_RINGTONE also a phone.
     * Each failed check shows a long toast naming the problem. The service receives the track, the
     * playlist folder and the type.
     */
    private void startSetRingtone(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

                if (track != null) {
                    if (track.type.isStream()) {
                        String message = getString(R.string.ringtone_stream_refused, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.ringtone_needs_phone, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_track_not_found, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.ringtone_needs_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved and restored
     * even when the layout has no nowPlayingText.
     */
    private void setTitleText(String message) {
        statusText = message;

        if (nowPlayingText == null) {
            nowPlayingText = (TextView) findViewById(R.id.nowPlayingText);
        }

        if (nowPlayingText != null) {
            nowPlayingText.setText(message);
        }
    }

    /**
     * Applies audio service broadcasts to the player bar. Every broadcast is dropped unless this
     * screen's playlist is the one the service is playing, so playback started from another screen
     * does not drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            // Ignore broadcasts unless this activity's playlist is the one playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = i.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                i.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so the service has to send an exact
                // PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    // On pause the play button returns and blinking stops, leaving positionText in
                    // whatever visibility the last tick set.
                    case Paused:
                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    // Preparing: the title comes from the service, the pause button shows, the
                    // position text blinks, and the seek bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinkTimer != null && positionText != null) {
                            blinkTimer.start();

                            positionText.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setPositionText("0:00");
                        break;
                    // Playing: refreshNowPlaying updates the time and schedules progressUpdater,
                    // and the position text blinks.
                    case Playing:
                        isAutoScrollEnabled();
                        isPositionTextEnabled();

                        refreshNowPlaying();

                        updatePlayButtons(true);

                        if (blinkTimer != null && positionText != null) {
                            blinkTimer.start();

                            positionText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped: the seek bar and time return to zero and the play button shows. The
                    // title is blanked unless it already reads the idle string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekBar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setPositionText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null && positionText != null) {
                            blinkTimer.start();

                            positionText.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the playlist rows so per-row playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                // Position in milliseconds
                if (seekBar != null) {
                    // The same value drives the seek bar progress and the formatted time text.
                    int position = i.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.format(position);

                    setPositionText(timeText);
                } else {
                    isPositionTextEnabled();

                    int position = i.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);

                    setPositionText(timeText);
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();

                // An empty or null text falls back to the idle string. A real text is still
                // replaced with "" while the service is stopped and the title is not idle, which
                // keeps the title cleared after a stop.
                String newStatusText = i.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");

                if (newStatusText != null && newStatusText.length() != 0) {
                    // Keep the status cleared while stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.status_idle))) {
                        newStatusText = "";
                    }
                } else {
                    newStatusText = getString(R.string.status_idle);
                }

                setTitleText(newStatusText);
            } else if (!"com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorText = i.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED both replace the activity playlist with
     * Radio234607_PlaylistManager.getCurrentPlaylist(), carry over the old repeat mode and order,
     * sync it to the service and redraw the list. NOT_LOADED starts an expansion, and ERROR hides
     * the refresh progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out before playlist is replaced, so isSameAs() compares
                // the service's playlist with the old activity playlist. Moving this below the
                // assignment would compare against the new list instead.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Read before the assignment below because both getters read the current activity
                // playlist; the new list therefore keeps the user's repeat mode and order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio234607_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // A null result leaves the current playlist and view untouched.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;

                    // syncServicePlaylist hands the list to the service when the service has none
                    // or holds the same list; updateService below repeats the hand-over for those
                    // same cases.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A freshly loaded list is written back through the manager, which also makes
                    // it the manager's current playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoScrollEnabled();
                    isPositionTextEnabled();

                    refreshNowPlaying();

                    // A paused service has no moving position, so blinking is stopped.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }

                    isAudioCacheEnabled();
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // On failure we expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same replacement as for LOADED, without savePlaylist here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio234607_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAudioCacheEnabled();
                }

                // The refresh progress is stopped whether or not a playlist arrived.
                hideExpandProgress();
            } else if (!"com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideExpandProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the current playlist on a background thread.
     * Downloaded flags are checked against connectivity and file existence, queued downloads start
     * on a good connection, stale PLAYING or STREAMING states drop to STOPPED, and the current
     * track gets its live state. activity has to be set before execute, since every step reads its
     * fields. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234607 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean viewUpdateNeeded = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isConnected = ConnectivityHelper.isConnected();
                boolean isGoodConnection = ConnectivityHelper.canDownload();

                if (activity.audioService != null) {
                    // Per-track playing states are only applied when the service plays this very
                    // playlist.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem playingTrack = isPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // The loop checks isCancelled each round, so onStop's cancel ends it after the
                    // current track.
                    for (int n = 0; n < size && !isCancelled(); n++) {
                        final AudioItem track = activity.playlist.getItem(n);

                        if (track != null) {
                            String trackUrl = track.uri;
                            boolean isCurrentTrack = track.isSameAs(playingTrack);

                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                // A downloaded flag stays only while connected and while the
                                // cached file exists. Going offline, for example, clears it and
                                // forces a redraw.
                                if (cacheItem.downloaded) {
                                    if (!(isConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUrl, false);
                                        viewUpdateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    viewUpdateNeeded = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only on a connection
                                // ConnectivityHelper accepts for downloads, and only for
                                // downloadable non-stream tracks.
                                if (isGoodConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    viewUpdateNeeded = true;
                                }
                            }

                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Any other service state
                            // skips the write for that track.
                            if (isPlaying && isCurrentTrack) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(trackUrl, state);
                                viewUpdateNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag reconciliation runs;
                    // tracks that need no change continue without a redraw.
                    int size = activity.playlist.size();

                    for (int n = 0; n < size && !isCancelled(); n++) {
                        final AudioItem track = activity.playlist.getItem(n);

                        if (track != null) {
                            String trackUrl = track.uri;

                            if (activity.audioCacheService.isTracked(trackUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                if (cacheItem.downloaded) {
                                    if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                viewUpdateNeeded = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(viewUpdateNeeded);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean viewUpdateNeeded = (Boolean) result;

            // A cancelled task never touches the adapter, even when it finished with changes.
            if (!isCancelled() && viewUpdateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();

            if (!"com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * On connect, the binder's serviceRef supplies the AudioService and the player bar is
     * refreshed. The two playlists are then reconciled: a non-empty service list that matches this
     * one is adopted, so both hold the same object; an empty or null service list is replaced by
     * this screen's playlist; a different non-empty list is left alone. Any pending auto-play runs
     * last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isPositionTextEnabled();

            refreshNowPlaying();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Ensure that the playlists are in agreement from here onward
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        // After this the activity and the service share one Playlist object, so
                        // changes through either reference are seen by both.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        // isAudioCacheEnabled returns false, so auto-play is switched off here.
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }

                isAudioCacheEnabled();

                // A specific launch index takes precedence over the generic pending flag, which
                // starts the first track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service opens DOWNLOAD_CACHE_INIT_FILENAME and then merges and deletes
     * this station's DOWNLOAD_CACHE_FILENAME. The open comes first so the merge has a file to
     * merge into.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.openFile(DOWNLOAD_CACHE_INIT_FILENAME);
            audioCacheService.mergeAndDelete(DOWNLOAD_CACHE_FILENAME);

            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // The cache task is dropped on disconnect.
            cacheTask = null;

            isAudioCacheEnabled();
        }
    };

    /**
     * Each tick toggles positionText between visible and invisible; ticks are ignored while the
     * view is absent.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (positionText != null) {
                positionText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service and shows it on the seek bar and in the time text. It
     * reposts itself every 1000 ms while the service reports playing, so the loop ends once
     * playback stops. A position of -1 is shown as 0:00, with progress -1 passed to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);

                        setPositionText(timeText);
                    } else {
                        seekBar.setProgress(position);

                        setPositionText("0:00");
                    }

                    // The self-reschedule rides on the seek bar's message queue, or on the time
                    // text's when there is no seek bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    isPositionTextEnabled();

                    final int position = audioService.getPosition();

                    if (position != -1) {
                        String timeText = TimeFormatter.format(position);

                        setPositionText(timeText);
                    } else {
                        setPositionText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        positionText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 means no color scheme chosen yet; onCreate fills in the resource default, and the share
     * fallback text uses the scheme's label.
     */
    int colorSchemeIndex = -1;

    /**
     * These overrides describe the screen to MivorioActivity: a top-level screen rather than a
     * detail one, with a toolbar, no custom window color handling, and fixed analytics title and
     * type.
     */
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.radio234607_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent classes come from the station_parent_classes string array resource.
        return getResources().getStringArray(R.array.station_parent_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_screen);
    }

    /**
     * Before Android M the write-settings right is treated as held, since Settings.System.canWrite
     * only exists from that version on.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Handles the return from the write-settings screen. The ringtone flow continues into the
     * storage check only when the right was granted and both pending values are still set;
     * otherwise the request is dropped. super runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar and mode buttons. Play hands this playlist to the service before
     * starting it at the current index, or 0 without a playlist. The repeatButton id moves to the
     * next track and shuffleButton to the previous one: through the service when it plays this
     * list, otherwise by moving the local selection only. shuffleModeButton toggles the order and
     * repeatModeButton cycles the repeat mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.playButton) {
                if (audioService != null) {
                    // The playlist is set on the service first so the play action starts this
                    // station's list rather than whatever the service held.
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
            } else if (id == R.id.pauseButton) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.skipButton) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.repeatButton) {
                // isPlayingPlaylist already checked audioService for null, so the call below
                // cannot meet a null service.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without service playback the selection moves by one only when isValidIndex
                    // accepts the new index; otherwise it stays put, and the adapter redraws the
                    // rows either way.
                    int next = playlist.getCurrentIndex() + 1;
                    if (playlist.isValidIndex(next)) {
                        playlist.setCurrentIndex(next);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.shuffleButton) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    int previous = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previous)) {
                        playlist.setCurrentIndex(previous);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.shuffleModeButton) {
                Playlist.PlaylistMode playbackOrder = getPlaybackOrder();

                // Only SEQUENTIAL switches to SHUFFLE; any other order, including SHUFFLE, goes
                // back to SEQUENTIAL.
                if (playbackOrder == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, getString(R.string.order_shuffle_toast));
                } else {
                    setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.order_sequential_toast));
                }
            } else if (id == R.id.repeatModeButton) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu group id selects the action and the item id carries the playlist row, matching how
     * onCreateItemContextMenu adds entries. An item id of -1 or an unknown group goes to super;
     * every handled group returns true even when its checks stop it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            boolean isEventHandled = true;

            switch (menuItem.getGroupId()) {
                // Only records the track and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_ITEM_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            track.type.isStream();

                            pendingTrack = track;

                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm entries run the same chain: write-settings
                // right first, then storage permission, then startSetRingtone with the row index.
                case CONTEXT_MENU_ITEM_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE_RINGTONE, itemId);
                        } else {
                            showSettingsPrompt(REQUEST_STORAGE_PERMISSION_RINGTONE_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE_NOTIFICATION, itemId);
                        } else {
                            showSettingsPrompt(REQUEST_STORAGE_PERMISSION_RINGTONE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE_ALARM, itemId);
                        } else {
                            showSettingsPrompt(REQUEST_STORAGE_PERMISSION_RINGTONE_ALARM, itemId);
                        }
                    }
                    break;
                }
                // Shares the formatted track text as plain text through ACTION_SEND. An empty text
                // is replaced by the color scheme's label in the share_now_playing format, and a
                // missing playlist or track shows a toast instead.
                case CONTEXT_MENU_ITEM_SHARE: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);

                            if (track != null) {
                                String trackTitle = formatTrackTitle(track);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.share_now_playing,
                                            ResourceColors.getLabel(this, colorSchemeIndex));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
                    break;
                }
                // Download and play: builds an AudioService PLAY intent for this row, with
                // playlist id, manager prefix, title and a PendingIntent that reloads the saved
                // playlist. That intent is wrapped in a PendingIntent for the cache service to
                // fire when the download finishes. IdGenerator supplies distinct request codes so
                // each download gets its own PendingIntent instead of reusing an earlier one with
                // the same code.
                case CONTEXT_MENU_ITEM_DOWNLOAD_PLAY: { // Download & Play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            int downloadID = IdGenerator.next();

                            final Playlist playTrackPlaylist = playlist;
                            String trackTitle = track.title;

                            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null,
                                    Radio234607.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

                            if (playTrackPlaylist != null) {
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID",
                                        playTrackPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio234607_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio234607_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            int loaderId = IdGenerator.next();

                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, loaderId, loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, downloadID, intent, 0);

                            if (playIntent != null) {
                                // A bound cache service takes the job directly; otherwise the
                                // service is started with a DOWNLOAD intent carrying the uri, the
                                // autoplay flag and the play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    Intent downIntent = new Intent(
                                            "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                                    downIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                    downIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT",
                                            playIntent);

                                    startService(downIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_cannot_cache_track, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two routes as above, with autoplay off and no play
                // intent.
                case CONTEXT_MENU_ITEM_DOWNLOAD: { // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null && track.isDownloadable() && !track.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the entry has no effect.
                case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem track = playlist.getItem(itemId);

                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_PLAY:
                case CONTEXT_MENU_ITEM_PLAY_SELECTED_TRACK: {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and skip act only when this playlist is the service's and the row is
                // playable; auto-play is turned off before the pause or stop action is sent.
                case CONTEXT_MENU_ITEM_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        final boolean canTransitToTrack = isPlaying && playlist.isPlayable(itemId);

                        if (canTransitToTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ITEM_SKIP: {
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        final boolean canTransitToTrack = isPlaying && playlist.isPlayable(itemId);

                        if (canTransitToTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop stops playback of this playlist's playable row and resets its stored
                // progress to 0. For other rows only the progress is reset, and only when the
                // cache service is bound. The list is redrawn when either happened.
                case CONTEXT_MENU_ITEM_STOP_PLAYING: { // Stop Playing
                    if (audioService != null && playlist != null) {
                        final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        final boolean canStopTrack = isPlaying && playlist.isPlayable(itemId);
                        boolean isModified = false;

                        if (canStopTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            }

                            isModified = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            isModified = true;
                        }

                        if (isModified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the cached file through the bound service, or through a DELETE intent to
                // AudioCacheService when it is not bound.
                case CONTEXT_MENU_ITEM_DELETE: { // Remove the cached file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(track.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", track.uri);

                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    isEventHandled = false;
                }
            }

            if (!isEventHandled) {
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in a fixed order: registrar and toolbar, player bar stub and buttons,
     * list, restored state, launch extras, then the playlist. When the manager is idle, an
     * expandable playlist is loaded from the saved file and any other is built right away from
     * resources. When the manager is busy, only its progress is shown. Finally the volume stream,
     * banner, display rotation and theme colors are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get an instance of the receiver registrar
        receiverRegistrar = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.radio234607_title);

        ViewStub bannerStub = (ViewStub) findViewById(R.id.toolbarBannerStub);

        if (bannerStub != null) {
            bannerStub.setLayoutResource(R.layout.station_player_bar);
            // With NO_ID the inflated player bar keeps the id set in its own layout.
            bannerStub.setInflatedId(View.NO_ID);

            // If inflation yields nothing, the stub is hidden so no empty space remains.
            if (bannerStub.inflate() == null) {
                bannerStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.playButton);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pauseButton);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        skipButton = (ImageButton) findViewById(R.id.skipButton);

        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Kept when already set, otherwise the resource default color scheme is used.
        if (colorSchemeIndex == -1) {
            colorSchemeIndex = ResourceColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here have to match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown right away, before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        // Launch extras are read only on a fresh start, so recreating the activity does not
        // auto-play again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Check if we're already expanding the playlist
        if (!Radio234607_PlaylistManager.isExpanding(this)) {
            // Whether the playlist needs expanding is decided from the track types and files
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.radio234607_track_types, R.array.radio234607_track_files);

            // Expandable playlists are loaded from the saved file
            if (playlistExpandable) {
                refreshActionNeeded = true;

                // While a track info dialog is showing or a fetch is pending, the load asks for a
                // max age of 0 instead of DEFAULT_EXPIRE_TIME (86,400,000 ms, 24 hours).
                long lifetime = showingTrackInfo || gettingTrackInfo ? 0 : DEFAULT_EXPIRE_TIME;

                loadPlaylist(lifetime);
            } else {
                // A playlist that needs no expanding is built synchronously from the resource
                // arrays. Both playlist and audioService are still null here, so getPlaybackOrder
                // yields SEQUENTIAL, and repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = PLAYLIST_AUDIO_PATH;
                expander = expander.fromResources(this, R.array.radio234607_track_files, R.array.radio234607_track_titles, R.array.radio234607_track_descriptions, R.array.radio234607_track_types);
                expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                expander.playlistMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start while the manager is busy the flags are computed again; after
            // recreation the bundle values stand.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.radio234607_track_types, R.array.radio234607_track_files);
            }

            // Display the playlist expanding progress
            if (Radio234607_PlaylistManager.isLoadingOrExpanding(this)) {
                showExpandProgress();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adMobBanner = (LinearLayout) findViewById(R.id.main_linear_layout);

        AdBannerHelper.loadBanner(this, adMobBanner);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColor derive the accent from the theme until the toolbar swatch
        // supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs. The track info dialog keeps its view in trackInfoView, and its
     * OK and cancel both clear showingTrackInfo so it is not reshown after recreation. The
     * progress dialog's cancel stops the running info task and removes the dialog only when a task
     * exists. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.station_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case PROGRESS_DIALOG: {
                ProgressDialog pdialog = new ProgressDialog(this);

                pdialog.setMessage(getString(R.string.track_info_loading));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                dialog = pdialog;
            }
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar with its own icon or removed,
     * and the refresh item is kept only when refreshActionNeeded. A progress start requested
     * before the menu existed runs now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.station_options, menu);

        if (shareInActionBar) {
            // Show the share action in the action bar
            MenuItem item = menu.findItem(R.id.menu_item_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_station);
                }
            }
        } else {
            // Remove the share button
            menu.removeItem(R.id.menu_item_share);
        }

        if (refreshActionNeeded) {
            expandMenuItem = menu.findItem(R.id.menu_item_refresh);

            if (startProgressWhenReady) {
                showExpandProgress();
            }
        } else {
            expandMenuItem = null;

            menu.removeItem(R.id.menu_item_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adMobBanner = (LinearLayout) findViewById(R.id.main_linear_layout);

        AdBannerHelper.loadBanner(this, adMobBanner);
    }

    /**
     * Cancels any info fetch and drops the pending track and the service reference, so late
     * callbacks that check audioService skip their work.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options items. Refresh saves the list position and starts an expansion, and the
     * repeat items need a playlist. Share prefers the service's live now-playing text and falls
     * back to the current playlist track. The two order items set the mode but report themselves
     * unhandled, so super sees them as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        switch (item.getItemId()) {
            case R.id.menu_item_party_mode: {
                Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.menu_item_refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.menu_item_repeat_all_tracks: { // Repeat all tracks
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            case R.id.menu_item_repeat_off: { // Don't repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            case R.id.menu_item_repeat_one_track: { // Repeat just one track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            }
            case R.id.menu_item_share: { // Share
                String trackTitle = "";

                // An active service supplies the share text unless it shows the idle string; for a
                // stream its uri is appended after a space.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.status_idle))) {
                        trackTitle = getString(R.string.share_now_playing, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isStream()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = formatTrackTitle(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.share_now_playing, ResourceColors.getLabel(this, colorSchemeIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(sendIntent);
                break;
            }
            case R.id.menu_item_play_in_sequential_order: { // Play in sequential order
                setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            }
            case R.id.menu_item_play_in_custom_order: { // Play in shuffled order
                setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, null);
                isHandled = false;
                break;
            }
            case R.id.skipButton: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                isHandled = false;
            }
        }

        // Unhandled items return whatever super.onOptionsItemSelected reports.
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the list scroll position and player state each time the screen leaves the foreground,
     * and resets retainedInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Fills the dialog each time it is shown. For the track info dialog, every section is a top
     * divider, a bottom divider and a text view, shown only when its text is non-empty and hidden
     * otherwise; an empty title falls back to track_info_untitled. For the progress dialog, the
     * fetch for pendingTrack starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView playerTitle = (TextView) trackInfoView.findViewById(R.id.playerTitle);

                if (playerTitle != null) {
                    playerTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_info_untitled));
                }

                View artistDividerTop = trackInfoView.findViewById(R.id.artist_divider_top);
                View artistDividerBottom = trackInfoView.findViewById(R.id.artist_divider_bottom);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artistText);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistDividerTop != null) {
                        artistDividerTop.setVisibility(View.VISIBLE);
                    }

                    if (artistDividerBottom != null) {
                        artistDividerBottom.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistDividerTop != null) {
                        artistDividerTop.setVisibility(View.GONE);
                    }

                    if (artistDividerBottom != null) {
                        artistDividerBottom.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumDividerTop = trackInfoView.findViewById(R.id.album_divider_top);
                View albumDividerBottom = trackInfoView.findViewById(R.id.album_divider_bottom);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.albumText);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumDividerTop != null) {
                        albumDividerTop.setVisibility(View.VISIBLE);
                    }

                    if (albumDividerBottom != null) {
                        albumDividerBottom.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumDividerTop != null) {
                        albumDividerTop.setVisibility(View.GONE);
                    }

                    if (albumDividerBottom != null) {
                        albumDividerBottom.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearDividerTop = trackInfoView.findViewById(R.id.year_divider_top);
                View yearDividerBottom = trackInfoView.findViewById(R.id.year_divider_bottom);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.yearText);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearDividerTop != null) {
                        yearDividerTop.setVisibility(View.VISIBLE);
                    }

                    if (yearDividerBottom != null) {
                        yearDividerBottom.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearDividerTop != null) {
                        yearDividerTop.setVisibility(View.GONE);
                    }

                    if (yearDividerBottom != null) {
                        yearDividerBottom.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastDividerTop = trackInfoView.findViewById(R.id.shoutcast_divider_top);
                View shoutcastDividerBottom = trackInfoView.findViewById(R.id.shoutcast_divider_bottom);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcastText);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastDividerTop != null) {
                        shoutcastDividerTop.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDividerBottom != null) {
                        shoutcastDividerBottom.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastDividerTop != null) {
                        shoutcastDividerTop.setVisibility(View.GONE);
                    }

                    if (shoutcastDividerBottom != null) {
                        shoutcastDividerBottom.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionDividerTop = trackInfoView.findViewById(R.id.description_divider_top);
                View descriptionDividerBottom = trackInfoView.findViewById(R.id.description_divider_bottom);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.descriptionText);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionDividerTop != null) {
                        descriptionDividerTop.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDividerBottom != null) {
                        descriptionDividerBottom.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.trackInfoScroll);

                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would leave it at the top.
                        if (scrollView != null) {
                            // Restore the scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionDividerTop != null) {
                        descriptionDividerTop.setVisibility(View.GONE);
                    }

                    if (descriptionDividerBottom != null) {
                        descriptionDividerBottom.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // This starts the info fetch for pendingTrack. Streams query live stats unless their
            // uri equals lastBadHtml. Assets are read from the package under playlist.folder.
            // Any other track is loaded by uri. Each path reaches showTrackInfo, which closes this
            // dialog.
            final AudioItem trackItem = pendingTrack;

            if (trackItem != null) {
                if (trackItem.type.isStream()) {
                    // A stream uri equal to lastBadHtml skips the network request and shows empty
                    // stats directly.
                    if (differsFromLastHtml(trackItem.uri)) {
                        pendingTrack = trackItem;

                        Downloader streamTask = new Downloader(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackStats trackStats) {
                                showTrackInfo(trackItem, trackStats);
                            }
                        });

                        currentTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackStats.empty());
                    }
                } else {
                    pendingTrack = trackItem;

                    TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackStats trackStats) {
                            showTrackInfo(trackItem, trackStats);
                        }
                    };

                    // Assets are opened from the package, prefixed with the playlist folder when
                    // there is one; folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);

                        currentTask = assetTask;

                        try {
                            String filename = trackItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;

                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader loaderTask = new TrackInfoLoader(infoCallback);

                        currentTask = loaderTask;
                        loaderTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending track, the progress dialog is removed on the next handler turn
                // instead of being left spinning.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The user's answer to the permission prompt will be received here
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE_RINGTONE: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored row index is used because the request code only identifies the
                    // ringtone type.
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_RINGTONE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_RINGTONE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every answer, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Only for expandable playlists: after the banner helper is reset, the manager's stored status
     * decides what happens. EXPANDED expands again, SAVED reloads with the default age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus status = Radio234607_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPIRE_TIME);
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
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The description scroll offset
     * is read from the live dialog view only while the dialog is showing; otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View descriptionScrollView = trackInfoView.findViewById(R.id.trackInfoScroll);

            if (descriptionScrollView != null) {
                trackInfoScrollY = descriptionScrollView.getScrollY();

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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the stream mode, binds AudioService once (guarded by both bind flags), registers each
     * of the three local receivers once, and refreshes the player bar from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Restore saved playback mode
        playerMode = PodcastPreferences.getStreamMode(this);

        // Bind to the main audio service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed, and the bind intent carries the same
            // player type 3 used on every play intent.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");

            playbackFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                receiverRegistrar.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                receiverRegistrar.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter namerFilter = new IntentFilter(
                    "com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_LOADED");

            namerFilter.addAction("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            namerFilter.addAction("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_SAVED");
            namerFilter.addAction("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            namerFilter.addAction("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.broadcast.ERROR");
            namerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                receiverRegistrar.registerReceiver(playlistManagerReceiver, namerFilter);
            }
        }

        refreshNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and
     * cancels the cache sync task. It unbinds and resets both bind flags so the next onStart binds
     * again, unregisters the receivers, and drops the cached views. The refresh progress is
     * stopped because the menu may not survive until the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio234607_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (expandTask != null) {
            expandTask.cancel(true);

            expandTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            receiverRegistrar.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            receiverRegistrar.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            receiverRegistrar.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Clearing nowPlayingText also makes the next refreshNowPlaying set the title from the
        // service again.
        nowPlayingText = null;
        seekBar = null;

        hideExpandProgress();
    }

    /**
     * A backColor of -1 means no swatch color, so the banner background is left alone. titleColor
     * goes to applyThemeColor, where -1 likewise means derive the accent from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor) {
        if (backColor != -1) {
            toolbarColor = backColor;

            LinearLayout toolbarBannerLayout = (LinearLayout) findViewById(R.id.toolbarBannerStub);

            if (toolbarBannerLayout != null) {
                toolbarBannerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.ringtone_kind_alarm;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone_kind_ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.ringtone_kind_notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String eventType = "Radio";

        return eventType.toLowerCase() + "_event";
    }

    /**
     * Private preferences under AUDIO_PREFS_NAME hold the playback order and repeat mode written
     * by the two setters.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Constant feature flags
    private static boolean isAutoScrollEnabled() {
        return false;
    }

    private static boolean isPositionTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returning false means every setAutoPlay(isAudioCacheEnabled()) call passes false.
     */
    private static boolean isAudioCacheEnabled() {
        return false;
    }

    /**
     * Falls back to OFF when there is no playlist or it has no repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * False without a bound cache service or a non-empty name; otherwise the file path from the
     * service is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // If the service already holds the new playlist, only the player state is copied.
                // If it holds an unrelated playlist that does not match the new one, the method
                // returns without handing anything to the service.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new playlist,
                    // first by item and then by uri. For example, when index 2 no longer matches
                    // the playing track and that track now sits at position 5, the new playlist is
                    // moved to 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1, from no current item or a failed lookup, leaves the new
                    // playlist's own selection unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist takes the service's current player state, so the rows show the
                // right playing indicator.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes the player bar only while the service plays this playlist. An active service gives
     * the title (only when the view is not cached yet) and the current time, and playback
     * schedules progressUpdater after 1000 ms. An inactive service shows 0:00. The play and pause
     * buttons follow whether the service is playing.
     */
    private void refreshNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (nowPlayingText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = "0:00";

                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }

                setPositionText(timeText);

                if (audioService.isPlaying() && positionText != null) {
                    positionText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setPositionText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the refresh animation if the menu item exists and drops any deferred start request.
     */
    private void hideExpandProgress() {
        if (expandMenuItem != null) {
            MenuItemProgress.stop(expandMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Animates the refresh item when the menu exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showExpandProgress() {
        if (expandMenuItem != null) {
            MenuItemProgress.start(expandMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * True only when the service is connected, this screen has a playlist, and the two lists match
     * by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A device with no TelephonyManager is treated as having a phone; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.SAVE", null,
                this, Radio234607_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio234607_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Looks up positionText on first use and skips the update when the layout has no such view.
     */
    private void setPositionText(String timeText) {
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.positionText);
        }

        if (positionText != null) {
            positionText.setText(timeText);
        }
    }

    /**
     * Selects the row, then, when the adapter has a track there and the service is connected,
     * hands this playlist to the service and sends its play action for that index. Without a
     * service only the selection changes. If the binding was lost, it binds again with the same
     * intent; otherwise the player bar refreshes at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached view makes refreshNowPlaying take the new title from the
            // service.
            nowPlayingText = null;

            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshNowPlaying();
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist. The list then scrolls to
     * the "listIndex" saved by savePlaybackState, or to 0 if none was saved. Pending auto-play
     * runs once both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.radio234607_playlist_row));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play once the playlist is shown
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so a track plays when the service is stopped, or when
                // it is paused on a different playlist. A paused service on this same list is left
                // as it is.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayIndex);
                }

                // The launch index is consumed whether or not it played.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist built from the screen's settings, then asks the
     * service to expand it from the four resource arrays and save the result to PLAYLIST_FILENAME.
     * The refresh progress runs until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234607.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234607_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = PLAYLIST_AUDIO_PATH;
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio234607_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.radio234607_track_files);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.radio234607_track_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.radio234607_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.radio234607_track_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showExpandProgress();
    }

    /**
     * Order comes from the activity playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.PlaylistMode getPlaybackOrder() {
        Playlist.PlaylistMode playbackOrder = null;

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playlistMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaylistMode();
            } else {
                playbackOrder = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, when a playlist
     * exists, its player state name and current index. commit() writes synchronously, so the
     * values are on disk when onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (preferences != null && (editor = preferences.edit()) != null) {
                final String playerStateKey = "playerState";
                final String trackIndexKey = "currentTrack";

                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString(playerStateKey, playlist.playerState.name());
                    editor.putInt(trackIndexKey, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play the track at the selected position
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its action as the group id and the row position as the item id,
     * which onContextItemSelected decodes. Rows outside the playlist get no menu. An untitled row
     * gets a generic header and no track info entry, and the ringtone entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(position);

        if (trackItem != null) {
            CharSequence headerTitle = trackItem.title;

            contextMenu.setHeaderTitle(headerTitle);

            contextMenu.add(CONTEXT_MENU_ITEM_TRACK_INFO, position, 0, R.string.context_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.context_header_untitled);
        }

        if (ringtoneMenuEnabled && hasPhone()) {
            contextMenu.add(CONTEXT_MENU_ITEM_RINGTONE, position, 0, R.string.context_set_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_ITEM_NOTIFICATION, position, 0, R.string.context_set_notification);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_ITEM_ALARM, position, 0, R.string.context_set_alarm);
        }

        if (shareMenuEnabled) {
            contextMenu.add(CONTEXT_MENU_ITEM_SHARE, position, 0, R.string.context_share_track);
        }
    }

    /**
     * Cache record files: the station's own file is merged into the shared one and deleted when
     * the cache service connects.
     */
    private static final String DOWNLOAD_CACHE_FILENAME = "Radio234607_cache.dat";
    private static final String DOWNLOAD_CACHE_INIT_FILENAME = "audio_cache.dat";
    /**
     * File the PlaylistManager service loads from and saves to for this station.
     */
    private static final String PLAYLIST_FILENAME = "Radio234607_playlist.json";
    private static final String REMOTE_PLAYLIST_PATH = "Radio234607/radio_playlist_226377_241078_234607";
    private static final String PLAYLIST_AUDIO_PATH = REMOTE_PLAYLIST_PATH;
    /**
     * Default maximum age for a saved playlist: 86,400,000 ms, which is 24 hours.
     */
    private static final long DEFAULT_EXPIRE_TIME = 86400000L;

    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev241078.app226377.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Request code for returning from the write-settings screen; the three storage codes that
     * follow pick the ringtone type in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE_ALARM = 3;
    /**
     * Context menu group ids, compared in onContextItemSelected; the row position travels
     * separately as the item id.
     */
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ITEM_ALARM = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY_SELECTED_TRACK = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_SKIP = 17;
    private static final int CONTEXT_MENU_ITEM_STOP_PLAYING = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;
    /**
     * Launch extra key read in onCreate alongside "AutoPlayTrack".
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
}
