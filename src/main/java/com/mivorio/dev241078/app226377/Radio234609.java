/*
 * Shows a playlist of audio items in a RecyclerView with play, stop and skip controls, and drives
 * playback through a bound AudioService and downloads through AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio234609_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver and are then handed to the AudioService. Playback changes arrive through
 * AudioServiceReceiver broadcasts and through the progressUpdater runnable, which reposts itself
 * every second while playing. The per-item context menu can set a track as ringtone, notification
 * or alarm sound, share it, cache it or show its info. The ringtone path runs through the
 * write-settings and storage-permission steps, and pendingRequestType and pendingTrackIndex carry
 * the request across dialogs and callbacks. The service is bound and the receivers registered in
 * onStart, and all of them are released in onStop.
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
import android.media.MediaPlayer;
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

import com.mivorio.dev241078.app226377.AudioService.PlaybackState;
import com.mivorio.dev241078.app226377.Playlist.PlaylistMode;
import com.mivorio.dev241078.app226377.Playlist.RepeatMode;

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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the adapter, so all three callbacks read and write the same fields
 * below.
 */
public class Radio234609 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * playlist. In onServiceConnected it becomes the service's own instance when both are the same
     * playlist, so index and state changes made by the service then show up here directly.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that the manager service has to expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads it, and it is
     * carried across recreation in the saved state.
     */
    private boolean playlistExpandable;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate resolves it through ResourceColors. It is passed to
     * ResourceColors.getLabel when a share message needs the app label as a fallback.
     */
    int defaultColor = -1;

    /**
     * Request type (REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM) and playlist index
     * waiting for a permission answer; -1 in both means nothing is pending. Both are set before
     * any dialog or permission request is shown, and both go back to -1 on decline, on cancel, or
     * once the result is handled.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These request types also serve as the runtime-permission request codes, so
     * onRequestPermissionsResult can switch on them directly. REQUEST_WRITE_SETTINGS is the
     * activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Put into AudioService intents and assigned to audioService.playerType whenever this activity
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    /**
     * Context-menu entries use these values as the group id and carry the playlist position as the
     * item id. onContextItemSelected switches on the group and reads the track index back from the
     * item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_WHEN_CACHED = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_CONTENT = 15;
    private static final int CONTEXT_MENU_PAUSE_DOWNLOAD = 16;
    private static final int CONTEXT_MENU_RESUME_DOWNLOAD = 17;
    private static final int CONTEXT_MENU_CLEAR_CACHE_STATE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Overwritten from PodcastPreferences each time onStart runs.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    private AudioService audioService;
    private Toast toast = null;
    private CacheCallback cacheHelper;

    /**
     * Both start as semi-opaque white and are replaced by applyThemeColors once the theme or the
     * toolbar swatch is known.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton skipButton;
    private TextView nowPlayingView;
    private TextView statusView;
    private SeekBar seekBar;
    /**
     * These flags gate both the creation of the context-menu entries and their handling in
     * onContextItemSelected. Ringtone, notification and alarm start false, so those entries are
     * not offered unless a flag is changed; share starts true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;

    /**
     * When true, the toolbar share action is always shown with a white icon; when false, it is
     * removed from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * progressMenuItem is the refresh action, present only while the options menu exists.
     * progressRunning means a progress start is still owed: startProgress sets it when no menu
     * item exists yet, so onCreateOptionsMenu can start the animation later.
     */
    private MenuItem progressMenuItem;
    private boolean progressRunning;

    /**
     * Flipped on every blink tick, so the status text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created while the activity is constructed on the main thread; task callbacks post their
     * dialog and toast work through it.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * The refresh menu action is kept only while this is true. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * and reset by refreshPlaylistView or by onServiceConnected, whichever first has both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playback from index 0 once playlist and service are both ready. onCreate resets it
     * to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Track-info dialog content. onPrepareDialog renders these fields, and they are saved and
     * restored so a recreated activity shows the same text and scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null while the getting-info dialog is up. The
     * download listeners treat it becoming null as cancellation, and it is saved so the fetch
     * restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Task fetching track info. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Set from listener callbacks to the html reported with MEDIA_ERROR_MALFORMED; volatile makes
     * those writes visible to other threads. differsFromLastBad compares stream URIs against it,
     * and an equal URI gets empty stats without a new download.
     */
    volatile String lastBadHtml;
    private boolean retainedInstance;

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI for
     * streams. Without a title it uses the URI alone. For example, title "Song", no album, artist
     * "Band" and year "1999" give "Song (Band, 1999)". A null item leaves the text empty. The
     * result is always wrapped in format_describe_item.
     */
    private String describeItem(AudioItem audioItem) {
        String desc = "";

        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean haveTitle = (title != null && title.length() > 0);
            if (haveTitle) {
                desc = title;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    desc += " (";

                    if (haveAlbum) {
                        desc += album;

                        if (haveArtist) {
                            desc += ", " + artist;
                        }

                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveArtist) {
                        desc += artist;

                        if (haveYear) {
                            desc += ", " + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }

                    desc += ")";
                }

                // Streams have no file to share, so their URI is added after the description.
                if (audioItem.isStream()) {
                    desc += " ";
                    desc += audioItem.uri;
                }
            } else {
                // With no title, the URI becomes the whole description; an empty or null URI
                // leaves the text empty.
                String track = audioItem.uri;
                if (track != null && track.length() > 0) {
                    desc = audioItem.uri;
                }
            }
        }

        return getString(R.string.format_describe_item, desc);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Entries are built only for a valid index. The header shows the item's title, and the
        // track-info entry appears only when an item exists at that position. The ringtone entry
        // also requires telephony on the device.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem audioItem = playlist.getItem(pos);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The position goes into the item id so the selection handler knows which track
                // was chosen.
                menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.menu_item_ringtone);
            }
            if (allowNotification) {
                menu.add(CONTEXT_MENU_NOTIFICATION, pos, 0, R.string.menu_item_notification);
            }
            if (allowAlarm) {
                menu.add(CONTEXT_MENU_ALARM, pos, 0, R.string.menu_item_alarm);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.menu_item_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // An item id of -1 marks a submenu, which is handed to the superclass unhandled.
        if (menuItemId == -1) {
            // Submenu, no ID
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            // If the app may already write system settings, the request goes straight to the
            // storage-permission step. Otherwise the write-settings screen is offered first, and
            // onActivityResult continues with the same pending type and index.
            case CONTEXT_MENU_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_RINGTONE, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, menuItemId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_ALARM, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, menuItemId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(REQUEST_NOTIFICATION, menuItemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, menuItemId);
                    }
                }
                break;

            // Caching applies only to downloadable non-stream items. A bound cache service is
            // called directly; otherwise a DOWNLOAD intent with autoplay false starts the cache
            // service.
            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Builds a PLAY intent for AudioService that carries the track index, player type,
            // playlist id, manager prefix, title when present, and a PendingIntent that reloads
            // the playlist from its json file. That intent is wrapped in a PendingIntent and
            // passed to the cache service as the autoplay action together with the download.
            case CONTEXT_MENU_PLAY_WHEN_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // A fresh request code from IdGenerator for each PendingIntent. With flags
                        // 0 and an equal intent, getService would hand back an existing
                        // PendingIntent with its old extras, since extras play no part in
                        // PendingIntent matching.
                        int requestCode = IdGenerator.next();

                        Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234609_PlaylistManager.getActionPrefix());

                        String audioItemTitle = audioItem.title;
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", audioItemTitle);
                        }

                        Intent loadIntent = Radio234609_PlaylistManager.createLoadIntent(this, "Radio234609_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // If no PendingIntent could be made, the user is told and the item counts
                        // as handled without starting a download.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.message_cannot_start_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Deletion goes to a bound cache service directly, or otherwise through a DELETE
            // intent to the cache service.
            case CONTEXT_MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_CLEAR_CACHE_STATE:
                // When the service holds this same playlist and the index is playable, playback is
                // stopped before the item's progress is reset to 0. Otherwise only the progress is
                // reset, and only when the cache service is bound. The list is redrawn only if one
                // of these steps ran.
                if (audioService != null && playlist != null) {
                    boolean setPlaylist = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemId)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                        }
                        setPlaylist = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
                            setPlaylist = true;
                        }
                    }

                    if (setPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE_DOWNLOAD:
                // Only for this same playlist in the service: auto-play is disabled and the
                // service's pause action is sent.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemId)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_RESUME_DOWNLOAD:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(menuItemId)) {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;

                    audioService.setAutoPlay(false);
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;

            case CONTEXT_MENU_PLAY:
            // Both entries play the chosen track through playTrack.
            case CONTEXT_MENU_CONTENT:
                playTrack(menuItemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_SHARE:
                // Builds plain-text share content from describeItem, falling back to the app label
                // when that text is empty. A missing item or playlist shows a toast instead, and
                // no chooser is started.
                if (allowShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);

                        if (audioItem != null) {
                            // Track info
                            String trackInfo = describeItem(audioItem);
                            if (trackInfo.length() == 0) {
                                // Fall back to app information
                                trackInfo = getString(R.string.format_describe_item, ResourceColors.getLabel(this, defaultColor));
                            }

                            String shareMessage = trackInfo;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.track_not_found, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                // The fetch does not start here. Setting pendingItem and showing the getting-info
                // dialog makes onPrepareDialog start the task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);

                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the pending info item, the bad-html marker, the dialog flag and its live scroll
     * offset, the dialog texts, the progress and refresh flags, the expandable flag and the
     * now-playing text. onCreate reads all of these back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the info dialog is shown; otherwise
        // it is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.track_info_scrollview);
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

        // Saving progressRunning lets the progress restart once the recreated menu has its refresh
        // item.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored here; onCreate reads the saved bundle itself.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only for a non-null string that is not equal to lastBadHtml, so a null URI counts as
     * matching and takes the empty-stats path.
     */
    private boolean differsFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }


    private void setNowPlayingText(String text) {
        // The text is stored in statusText so it can be saved, compared with the stopped text and
        // restored. The view is looked up lazily because playTrack and onStop clear the cached
        // reference.
        statusText = text;

        if (nowPlayingView == null) {
            nowPlayingView = (TextView) findViewById(R.id.audio_now_playing);
        }

        if (nowPlayingView != null) {
            nowPlayingView.setText(text);
        }
    }

    /**
     * An argument of -1 derives the accent as a contrast color of the theme's colorPrimary. Any
     * other value becomes the accent as given. If the theme has no colorPrimary, the accent keeps
     * its previous value, initially 0xDFFFFFFF. tintColor is the primary color blended with the
     * accent. The accent then tints the play, stop and skip icons and colors both text views.
     */
    private void applyThemeColors(int tintFromTheme) {
        if (tintFromTheme == -1) {
            // Use from Android theme
            int tintDefinedInTheme = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
            if (tintDefinedInTheme != 0) {
                tintFromTheme = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, tintDefinedInTheme));
                accentColor = tintFromTheme;
            }
        } else {
            // Use the given color
            accentColor = tintFromTheme;
        }

        tintColor = accentColor;

        // Apply from current theme
        int tintDefinedInTheme = ThemeAttributes.resolveAttribute(this, R.attr.colorPrimary);
        if (tintDefinedInTheme != 0) {
            tintFromTheme = ThemeAttributes.getColor(this, tintDefinedInTheme);
            tintColor = ThemeAttributes.blendColor(tintFromTheme, accentColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.playlist_play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.playlist_stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.audio_now_playing);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.audio_status);  // CurrentTime
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.playlist_skip);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Looks up the position label lazily and does nothing if the layout has no such view.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.audio_status);
        }

        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, since they can be different
     * objects, and persists it under PLAYLIST_MODE. commit writes synchronously. A toast appears
     * only for non-empty text, so the menu paths that pass null stay silent.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = playlistMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String playlistModeString = playlistMode.name();

                editor.putString(key, playlistModeString);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode through the service's setter and on the local playlist, then persists it under
     * REPEAT_MODE. The toast rule is the same as for the playlist mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local current index is set first, even when the adapter has no item at that index and
     * the method returns early. With a service, the whole playlist is handed over and a PLAY
     * intent with the index is sent. Without a service, nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            startService(playIntent);
            // refreshPlayerUi fills the now-playing text only when this reference is null, so
            // clearing it makes the next refresh pull the service's text for the new track.
            nowPlayingView = null;

            // If no binding exists yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI once the service arrives. Otherwise the UI is
            // refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Builds a fresh playlist shell (automatic build type, current shuffle mode, repeat off) and
     * publishes it as the manager's current playlist before sending EXPAND. The resource array ids
     * and file name are passed along, and the result is saved after expanding. The spinner runs
     * until the PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234609_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio234609/radio_playlist_226377_241078_234609";
        playlistExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        playlistExpander.playlistMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Playlist playlist = playlistExpander.build();
        Radio234609_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_desc);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);

        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234609_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startProgress();
    }

    /**
     * Publishes this activity's playlist as the manager's current playlist, then sends SAVE with
     * the json file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.action.SAVE", null, this, Radio234609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234609_playlist.json");
        Radio234609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls to
     * the listIndex saved by savePlaybackState. Autoplay runs only when both playlist and service
     * exist; otherwise onServiceConnected handles it later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_items));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = Radio234609.this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A requested track plays when the service is stopped, or when it is paused on a
            // different playlist. If the service is busy with anything else, the request is
            // dropped, because autoPlayTrack is reset to -1 either way.
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    // Autoplay track
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    // Autoplay track
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(0);
                    }
                }
            } else {
                // With no autoplay request, the method ends here; pendingAutoPlay is already false
                // in this case.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_frame));
    }

    private void setPlayingButtons(boolean playing) {
        // Stop is shown and play hidden only when the service is playing this same playlist. For
        // example, while the service plays another activity's playlist, this screen still shows
        // play.
        boolean isSamePlaylist = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playlist_play);
        }

        if (playButton != null) {
            playButton.setVisibility(isSamePlaylist ? View.GONE : View.VISIBLE);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.playlist_stop);
        }

        if (stopButton != null) {
            stopButton.setVisibility(isSamePlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the player
     * state name and current index. Nothing is saved before the layout manager exists. It runs
     * from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * The pending type and index are recorded first so every later branch can find them. Without
     * storage permission, either a rationale dialog or a direct request is shown, and the method
     * returns. The answer then arrives in onRequestPermissionsResult.
     */
    private void requestRingtoneSet(final int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        // Check for permissions
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting
                // for the user's response! After the user sees the explanation, try again to request
                // the permission.
                showConfirmDialog(getString(R.string.message_request_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type as the request code, so the result
                                        // callback's switch matches the ringtone, notification or
                                        // alarm case.
                                        ActivityCompat.requestPermissions(Radio234609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        // pendingRequest lives until the request's callback
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                // ActivityCompat.requestPermissions will be called later in the click listener.
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                // pendingRequest will live until the callback
                return;
            }
        }

        // Reached only with the permission granted, since each denied branch returns above. The
        // request type is mapped to a RingtoneManager type, and the pending state is cleared
        // afterwards.
        if (hasPermission) {
            switch (requestType) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks for confirmation before opening the system write-settings screen for this package. A
     * positive answer keeps the pending request for onActivityResult; negative or cancel clears
     * it.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.message_request_permission_write_settings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent;
                                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));

                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                // pendingRequest lives until the request's callback
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );

        // The settings screen will be opened later in the click listener.
        return;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
        // One callback serves both buttons and tells them apart by the which argument. Dismissing
        // the dialog with back goes to the separate cancel listener.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create();

        // show it
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision comes from canWriteSettings, not from resultCode. If writing is now allowed
        // and a request is pending, it moves on to the storage-permission step; otherwise the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type. A granted first result sets the sound for the
        // saved track index. The pending state is cleared afterwards in every case, including
        // codes handled by the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void refreshPlayerUi() {
        // Nothing is updated unless the service holds this same playlist.
        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (nowPlayingView == null) {
                setNowPlayingText(audioService.getNowPlayingText());
            }

            // A position of -1 shows as "0:00". While playing, progressUpdater is queued one
            // second later on the status view, and only if that view was found.
            int seekPosition = audioService.getPosition();
            String posString = "0:00";
            if (seekPosition != -1) {
                posString = TimeFormatter.format(seekPosition);
            }
            setStatusText(posString);
            if (audioService.isPlaying()) {
                if (statusView != null) {
                    statusView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setStatusText("0:00");
        }

        setPlayingButtons(audioService.isPlaying());
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service's playlist is the same as the local one; the playback state is
        // not checked.
        if (audioService == null || playlist == null) {
            return false;
        } else {
            final Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
    }

    /**
     * Can be called from a task callback. It clears the task and pending item at once, then does
     * all view work in a runnable posted to the main-thread handler, which also closes the
     * progress dialog before showing the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackStats trackStats) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close dialog
                    removeDialog(DIALOG_GETTING_INFO);

                    String infoString = "";
                    // Stats are used only when trackStats is neither null nor the reference
                    // returned by TrackStats.empty(). With a song title, the dialog title becomes
                    // the item title, a blank line and the song title. Otherwise the item title
                    // alone is used and the stats text stays empty, which hides that row.
                    if (trackStats != null && trackStats != TrackStats.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (trackStats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + trackStats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // This local is separate from the trackInfoTitle field set just above. It
                        // holds the label that heads the stats text: streamed, or cached when
                        // streamStatus is non-zero.
                        String trackInfoTitle = getString(R.string.label_streamed);
                        if (trackStats.streamStatus != 0) {
                            trackInfoTitle = getString(R.string.label_cached);
                        }

                        infoString = trackInfoTitle + separator +
                                getString(R.string.format_framecount, trackStats.frameCount, trackStats.uniqueListeners) + separator +
                                getString(R.string.format_decodeerr, trackStats.peakListeners) + separator +
                                getString(R.string.format_renderok, trackStats.maxListeners) + separator +
                                getString(R.string.format_renderskip, trackStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = infoString;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows. The
                    // scroll offset is reset so new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private void startProgress() {
        // When the refresh item exists, the animation starts now and nothing is owed. Otherwise
        // progressRunning records that onCreateOptionsMenu must start it later.
        boolean restartRequired = true;
        if (progressMenuItem != null) {
            MenuItemProgress.start(progressMenuItem);
            restartRequired = false;
        }

        progressRunning = restartRequired;
    }

    private void stopProgress() {
        // Clears the owed start as well, so a menu created later does not restart the spinner.
        if (progressMenuItem != null) {
            MenuItemProgress.stop(progressMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Set by cacheConnection. The context-menu actions fall back to service intents while this is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Last now-playing text. It is saved and restored, and compared with the stream_stopped string
     * to decide when to blank the display.
     */
    private String statusText;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                    if (blinkAnimator != null) {
                        blinkAnimator.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Any autoplay request is served here as well, in case refreshPlaylistView ran
                // before the service was connected. Both flags are cleared so the request is not
                // repeated.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234609_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Animate the "paused" label text
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (statusView != null) {
                statusView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Makes one position update and reposts itself after 1000 ms while the service is still
     * playing, so the loop ends by itself on pause or stop. It posts through the seek bar when
     * that view is known, and through the status view otherwise. A position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    String posString = TimeFormatter.format(seekPosition);
                    setStatusText(posString);
                } else {
                    seekBar.setProgress(seekPosition);
                    setStatusText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    String posString = TimeFormatter.format(seekPosition);
                    setStatusText(posString);
                } else {
                    setStatusText("0:00");
                }

                if (audioService.isPlaying()) {
                    statusView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reuses a single Toast instance and only changes its text; empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }

    }

    /**
     * Needs mounted external storage. Streams are refused, and the ringtone type is refused on
     * devices without telephony. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and reports back through the broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int index, int type) {
        String state;

        state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String settingName = getRingtoneTypeName(type);

            Toast.makeText(this, getString(R.string.message_ringtone_external_storage_required, settingName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An invalid index leaves the item null, which leads to the track-not-found toast.
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            boolean audioItemIsNull = (audioItem == null);

            if (!audioItemIsNull) {
                if (audioItem.type.isStream()) {
                    Toast.makeText(this, getString(R.string.message_ringtone_cannot_set_asset, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.message_ringtone_no_telephony, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.track_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        // Counts the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE;
        // a missing manager also counts as telephony.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label and throws for any other value. setRingtone only
     * passes the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = R.string.ringtone;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_audio2);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_parents resource array.
        String[] parents = getResources().getStringArray(R.array.activity_parents);
        return parents;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share action is pinned to the toolbar or removed. The refresh item is kept only when
        // needRefreshAction is set, and any progress owed from before the menu existed is started
        // now.
        inflater.inflate(R.menu.audio_activity, menu);

        if (showShareMenu) {
            // Sharing
            MenuItem shareItem2 = menu.findItem(R.id.menu_audio_share);
            if (shareItem2 != null) {
                shareItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                MenuItem shareItem = shareItem2;
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_content_share_white_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.menu_audio_share);
        }

        if (needRefreshAction) {
            // Progress
            progressMenuItem = menu.findItem(R.id.menu_audio_refresh);

            if (progressRunning) {
                // startProgress clears progressRunning once the item exists, so this start happens
                // only once.
                startProgress();
            }
        } else {
            progressMenuItem = null;
            menu.removeItem(R.id.menu_audio_refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // While the service is active, the share text is its now-playing text (unless that is
            // the stopped text), with the stream URI appended for streams. Otherwise the selected
            // track's description is used, and an empty result falls back to the app label.
            case R.id.menu_audio_share:
                String shareMessage = "";
                if (audioService != null && audioService.isActive()) {
                    // Now playing
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.stream_stopped))) {
                        shareMessage = getString(R.string.format_describe_item, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Selected item
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeItem(audioItem);
                }

                if (shareMessage.length() == 0) {
                    // Fall back to app information
                    shareMessage = getString(R.string.format_describe_item, ResourceColors.getLabel(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                consumed = true;
                break;

            // Shuffle choices leave consumed false, so the item is also passed to the superclass.
            case R.id.menu_audio_playlist_mode_sequential:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.menu_audio_playlist_mode_shuffle:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.menu_audio_repeat_off:
                // Repeat choices are handled only with a playlist loaded; otherwise the item goes
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.menu_audio_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.menu_audio_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.menu_audio_refresh:
                // The scroll and player state are saved before expanding anew, so the rebuilt list
                // can return to the same row.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            case R.id.playlist_skip:
                // Sends the service's stop action; nothing is sent without a service, though the
                // item still counts as handled.
                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            case R.id.menu_audio_info:
                Toast toast = Toast.makeText(this, R.string.title_activity_audio_info, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_audio2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Inflates the player stub and wires the buttons and the list, then restores saved state
        // and reads autoplay from the intent. It then either starts loading or expanding the
        // playlist, builds it from resources, or waits for the manager if it is already busy.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_audio2);

        // Initialize Player ui
        ViewStub viewStub = (ViewStub) findViewById(R.id.audioPlayerStub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.audio_player);
            // View.NO_ID (-1) lets the inflated player layout keep the id from its own layout
            // file.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                // Not needed
                viewStub.setVisibility(View.GONE);
            }
        }

        // Player
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.playlist_play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.playlist_stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if (skipButton == null) {
            skipButton = (ImageButton) findViewById(R.id.playlist_skip);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.playlist_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ResourceColors.getDefaultColor(this);
        }

        // Marks that a track-info fetch was in progress before recreation, found through the saved
        // pending item.
        boolean dialogShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                dialogShowing = true;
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

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Autoplay is read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // The manager is asked for work only while it is idle; otherwise its coming broadcast will
        // deliver the playlist.
        if (!Radio234609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.track_types, R.array.playlist_desc);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the
                // saved playlist. It is 0 when the info dialog or a fetch was in progress.
                long maxAgeMillis = (!showingTrackInfo && !dialogShowing) ? 86400000L : 0L;
                loadPlaylistService(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, without the manager service.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio234609/radio_playlist_226377_241078_234609";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.playlist_desc, R.array.playlist_titles, R.array.playlist_descriptions, R.array.track_types);
                resourceExpander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                resourceExpander.playlistMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                Playlist playlist = resourceExpander.build();
                this.playlist = playlist;
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation, the saved values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.track_types, R.array.playlist_desc);
                needRefreshAction = playlistExpandable;
            }

            if (Radio234609_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        Display display;

        //Forces the app acts like a media player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.ad_frame));

        display = ((WindowManager)

                getSystemService(Context.WINDOW_SERVICE)

        ).

                getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // Colors are first derived from the theme; onToolbarSwatchReady can replace them later
        // with the toolbar's tint.
        applyThemeColors(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int tintColor) {
        // A swatch of -1 means none is available, and the background is left unchanged; the tint
        // is applied in either case.
        if (swatchRGB != -1) {
            swatchColor = swatchRGB;
            LinearLayout playerContainer = (LinearLayout) findViewById(R.id.audioPlayerStub);
            if (playerContainer != null) {
                playerContainer.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(tintColor);
    }

    private void loadPlaylistService(long maxAgeMillis) {
        // Asks the manager to load the saved json playlist, no older than the given age. The
        // answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.action.LOAD", null, this, Radio234609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234609_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds AudioService with a START action unless a binding exists or is pending. Each
        // receiver is registered only while its field is null; onStop unregisters and clears them,
        // so each start registers each receiver once.
        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter welcomeFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            welcomeFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            welcomeFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            welcomeFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            welcomeFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            welcomeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, welcomeFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter welcomeFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            welcomeFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            welcomeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, welcomeFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. After an expansion, it is expanded
        // again; after a save, it is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdBannerHelper.reset();

            PlaylistStatus playlistStatus = Radio234609_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Checks the cache service's records against the files on disk in the background; the activity
     * field must be set before execute. A record only counts as a valid file when
     * ConnectivityHelper.isWifi() is true and the named file exists. The task returns whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234609 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            final Playlist localPlaylist = activity.playlist;

            boolean refreshRequired = false;

            if (localPlaylist != null && activity.audioCacheService != null) {
                boolean externalStorage = ConnectivityHelper.isWifi();
                boolean connected = ConnectivityHelper.isConnected();

                if (activity.audioService == null) {
                    int len = localPlaylist.size();
                    for (int i = 0; i < len; i++) {
                        // The loop checks for cancellation on every item, so the cancel in onStop
                        // ends it between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = localPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;

                            if (activity.audioCacheService.isTracked(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
                                // A downloaded record whose file does not count as valid is marked
                                // not downloaded. A DOWNLOADED state without the flag is either
                                // confirmed as downloaded or reset to NONE, and the list is
                                // redrawn in both cases.
                                if (cacheItem.downloaded) {
                                    boolean validFile = (externalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!validFile) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = (externalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!validFile) {
                                        activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    refreshRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean servicePlaying = localPlaylist.isSameAs(activity.audioService.getPlaylist());

                    // Temporary audio item until we're actually playing
                    AudioItem playingItem = AudioItem.empty();
                    if (servicePlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    }

                    int len = localPlaylist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = localPlaylist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;

                            if (activity.audioCacheService.isTracked(audioItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
                                if (cacheItem.downloaded) {
                                    boolean validFile = (externalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!validFile) {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, false);
                                        refreshRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = (externalStorage && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!validFile) {
                                        activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(audioItemUrl, true);
                                    }
                                    refreshRequired = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With a connection, queued downloadable non-stream items are
                                // started. Items still marked playing or streaming that are not
                                // the service's current track are reset to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Try to start
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                    // Reset playing or streaming state to stopped when this track is not the one playing
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    boolean sameItem = (servicePlaying && audioItem.isSameAs(playingItem));
                                    if (!sameItem) {
                                        refreshRequired = true;
                                        activity.audioCacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }

                            // The service's current track gets its status from the live player:
                            // streaming, playing or paused. In any other state the loop moves on
                            // and the record is left unchanged.
                            boolean sameItem = (servicePlaying && audioItem.isSameAs(playingItem));
                            if (sameItem) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                audioCacheService.setItemStatus(audioItemUrl, cacheState);
                                refreshRequired = true;
                            }
                        }
                    }
                }
            } else if (localPlaylist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(refreshRequired);
        }

        @Override
        protected void onCancelled() {
            // Nothing to do
        }

        @Override
        protected void onPostExecute(Object o) {
            final Boolean refreshRequired = (Boolean) o;

            if (!isCancelled() && refreshRequired) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // the sync task is cancelled, the service unbound, all three receivers unregistered, the
        // cached views dropped and the spinner stopped, in step with what onStart sets up.
        super.onStop();

        boolean needSave = playlistExpandable && !Radio234609_PlaylistManager.isSavingOrExpanding(this);
        if (needSave) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        nowPlayingView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track for the next
        // refreshPlaylistView.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback does not show a dialog for a destroyed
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
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
        // reach its children. OK and cancel both clear showingTrackInfo, so the dialog is not
        // restored after recreation.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_audio_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                /* User clicked OK */
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = dialogBuilder.create();
                break;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and clears pendingItem, which the
                // listeners read as cancelled. removeDialog drops the cached dialog so the next
                // request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, including after recreation. For the info
        // dialog, every optional row (icon, spacer and text) is shown only when its value is
        // non-empty; the title falls back to no_info.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                View textIcon;
                View textSpacer;

                view = trackInfoView.findViewById(R.id.track_info_title);
                if (view != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.no_info);
                    ((TextView) view).setText(title);
                }

                textIcon = trackInfoView.findViewById(R.id.track_info_artist_icon);
                textSpacer = trackInfoView.findViewById(R.id.track_info_artist_spacer);

                textView = (TextView) trackInfoView.findViewById(R.id.track_info_track_artist);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.VISIBLE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.GONE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textIcon = trackInfoView.findViewById(R.id.track_info_album_icon);
                textSpacer = trackInfoView.findViewById(R.id.track_info_album_spacer);

                textView = (TextView) trackInfoView.findViewById(R.id.track_info_track_album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.VISIBLE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.GONE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textIcon = trackInfoView.findViewById(R.id.track_info_year_icon);
                textSpacer = trackInfoView.findViewById(R.id.track_info_year_spacer);

                textView = (TextView) trackInfoView.findViewById(R.id.track_info_track_year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.VISIBLE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.GONE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textIcon = trackInfoView.findViewById(R.id.track_info_shoutcast_icon);
                textSpacer = trackInfoView.findViewById(R.id.track_info_shoutcast_spacer);

                textView = (TextView) trackInfoView.findViewById(R.id.track_info_shoutcast);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.VISIBLE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.GONE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textIcon = trackInfoView.findViewById(R.id.track_info_description_icon);
                textSpacer = trackInfoView.findViewById(R.id.track_info_description_spacer);

                textView = (TextView) trackInfoView.findViewById(R.id.track_info_description);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.VISIBLE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out,
                        // when the restored offset can take effect.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.track_info_scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textIcon != null) {
                        textIcon.setVisibility(View.GONE);
                    }
                    if (textSpacer != null) {
                        textSpacer.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Start task
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    // A stream whose URI matches lastBadHtml, or is null, gets empty stats at
                    // once. Any other stream is probed by a Downloader, whose listener records
                    // malformed html and shows the stats when they arrive.
                    if (!differsFromLastBad(audioItem.uri)) {
                        showTrackInfo(audioItem, TrackStats.empty());
                    } else {
                        pendingItem = audioItem;

                        final Downloader.DownloadListener callback = new Downloader.DownloadListener() {

                            // The download reads a null pendingItem as cancellation, so cancelling
                            // the progress dialog stops it.
                            public boolean isCancelled() {
                                return pendingItem == null;
                            }

                            @Override
                            public void onStatus(String html, int error) {
                                if (error == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                    lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onTrackStats(TrackStats trackStats) {
                                currentTask = null;
                                pendingItem = null;

                                showTrackInfo(audioItem, trackStats);
                            }
                        };

                        Downloader downloader = new Downloader(callback);
                        currentTask = downloader;
                        downloader.execute(audioItem.uri);
                    }
                } else {
                    // Non-stream items use the same listener shape: assets are read through an
                    // asset file descriptor, and everything else goes through TrackInfoLoader on
                    // the URI.
                    pendingItem = audioItem;

                    final Downloader.DownloadListener callback = new Downloader.DownloadListener() {

                        public boolean isCancelled() {
                            return pendingItem == null;
                        }

                        @Override
                        public void onStatus(String html, int error) {
                            if (error == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                lastBadHtml = html;
                            }
                        }

                        @Override
                        public void onTrackStats(TrackStats trackStats) {
                            currentTask = null;
                            pendingItem = null;

                            showTrackInfo(audioItem, trackStats);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                        currentTask = assetTrackInfoTask;

                        try {
                            String trackFilename = audioItem.uri;
                            // The asset path is the playlist folder joined with the item URI by
                            // "/". For example, folder "music" and URI "a.mp3" give "music/a.mp3".
                            // A null or empty folder, or no playlist yet, uses the URI alone.
                            String playlistFolder = (playlist != null) ? playlist.folder : null;

                            String filenameWithPath;

                            if (playlistFolder == null || "".equals(playlistFolder)) {
                                filenameWithPath = trackFilename;
                            } else {
                                filenameWithPath = playlistFolder + "/" + trackFilename;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filenameWithPath);

                            assetTrackInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showToast("Cannot get asset track info for " + audioItem.title + ", " + audioItem.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(callback);
                        currentTask = trackInfoLoader;
                        trackInfoLoader.execute(audioItem.uri);
                    }
                }
            } else {
                // With no pending item, for example after it was cleared, only a toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showToast("Track item no longer available");
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored; any other index goes to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the current index, or at 0 with
        // no playlist. Stop sends the pause action and skip sends the stop action.
        if (id == R.id.playlist_play) {
            // Start
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.playlist_stop) {
            // Stop
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.playlist_skip) {
            // Skip
            if (audioService != null) {
                Intent skipIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
        } else if (id == R.id.playlist_clear) {
            // Previous and next go through the service when it holds this playlist. Otherwise they
            // only move the local selection within bounds; for example, previous at index 0 tries
            // -1, which is invalid, so the selection stays at 0 and the list is just redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // Previous
                if (playlist != null) {
                    int previousIndex = playlist.getCurrentIndex() - 1;
                    if (playlist.isValidIndex(previousIndex)) {
                        playlist.setCurrentIndex(previousIndex);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.playlist_load) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                // Next
                if (playlist != null) {
                    int nextIndex = playlist.getCurrentIndex() + 1;
                    if (playlist.isValidIndex(nextIndex)) {
                        playlist.setCurrentIndex(nextIndex);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.playlist_not_loaded, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.playlist_randomize) {
            PlaylistMode playlistMode = getPlaylistMode();

            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, with a toast for each
            // direction.
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
                // Switch to shuffle mode
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.toast_shuffle_mode_on));
            } else {
                // Switch to sequential mode
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.toast_shuffle_mode_off));
            }
        } else if (id == R.id.playlist_cycle) {
            // Toggle repeat modes
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    // Switch to repeat one mode
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.toast_repeat_mode_one_track));
                    break;

                case ONE_TRACK:
                    // Switch to repeat all mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.toast_repeat_mode_all_tracks));
                    break;

                case ALL_TRACKS:
                    // Switch repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.toast_repeat_mode_off));
                    break;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this same playlist, so another
            // screen's playback does not change this one.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant.
                PlaybackState playbackState = PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the seek bar and position, shows play, stops the blink with
                    // the label made visible again, and blanks the now-playing text unless it
                    // already shows the stopped text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.playlist_seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");

                        setPlayingButtons(false);
                        if (blinkAnimator != null) {
                            if (statusView != null) {
                                blinkAnimator.stop();
                                statusView.setVisibility(View.VISIBLE);
                            }
                        }

                        boolean setText = false;
                        if (statusText != null && !statusText.equals(getString(R.string.stream_stopped))) {
                            setText = true;
                        }
                        if (setText) {
                            // Reset stream to default state
                            setNowPlayingText("");
                        }
                        break;

                    // Paused shows play and starts blinking the position label.
                    case Paused:
                        setPlayingButtons(false);
                        if (blinkAnimator != null) {
                            blinkAnimator.start();
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        setPlayingButtons(true);
                        if (blinkAnimator != null) {
                            if (statusView != null) {
                                blinkAnimator.stop();
                                statusView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Preparing shows stop at once and resets the position to "0:00" before any
                    // position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setNowPlayingText(audioService.getNowPlayingText());
                        }

                        setPlayingButtons(true);
                        if (blinkAnimator != null) {
                            if (statusView != null) {
                                blinkAnimator.stop();
                                statusView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setStatusText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // NOTE: we don't need an exact position because any one of them
                    // can be playing so it's easier to update the entire layout.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0, shown as "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String posString = TimeFormatter.format(seekPosition);
                    setStatusText(posString);
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    String posString = TimeFormatter.format(seekPosition);
                    setStatusText(posString);
                }
            } else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the stopped text. Non-empty text that arrives after the
                // service has stopped is blanked, unless the stopped text is already showing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.stream_stopped);
                } else {
                    if (audioService != null) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Stopped) {
                            // Don't display the last stream text again once the stream has stopped.
                            boolean setText = false;

                            if (statusText != null && !statusText.equals(getString(R.string.stream_stopped))) {
                                setText = true;
                            }

                            if (setText) {
                                // Empty header so footer is hidden
                                nowPlaying = "";
                            }
                        }
                    }
                }

                setNowPlayingText(nowPlaying);
            } else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                // Only a present error message replaces the now-playing text.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setNowPlayingText(errorMessage);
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
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // If the service already holds a different playlist (not isSameAs), the method returns and
        // hands nothing over. For the same playlist as a new object, the new index is matched to
        // the service's current item. The service's playback state is copied before the playlist
        // is set. A service with no playlist receives the new one directly.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If index does not match track item, it must be a different track item
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Track item changed in new playlist, match that of service playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (serviceItem != null) {
                            // Track index is no longer valid but we can find new position
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                // Cannot find audio item. Try fallback
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the new playlist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copy the service's playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Set fixed playlist in service
            audioService.setPlaylist(newPlaylist);
            // Allow service to be replaced if needed
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playlistLoaded = "com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old local playlist.
                boolean audioServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio234609_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The repeat mode is set to OFF on each load, while the shuffle mode keeps its
                    // current value.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager right away, after
                    // the service and list have it.
                    savePlaylist();

                    // This handover also covers the case where applyPlaylistToService returned
                    // early because the new playlist is not the same as the service's, while the
                    // old one was.
                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        // Allow service to be replaced if needed
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                            if (blinkAnimator != null) {
                                blinkAnimator.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved playlist leads to a fresh expansion, which brings the
                // spinner back.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save or UI refresh; the spinner stops when
                // expansion finishes.
                boolean audioServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio234609_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (audioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        // Allow service to be replaced if needed
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                stopProgress();
            } else if ("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev241078.app226377.Radio234609.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only an expansion
                    // error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

}
