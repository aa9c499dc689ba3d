package com.mivorio.dev241078.app226377;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio234621 extends MivorioActivity
        implements android.view.View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    /**
     * The trackInfo fields hold the text for the track-info dialog (id 2); fillTrackInfo writes
     * them, onPrepareDialog reads them, and they round-trip through the saved-state bundle so a
     * recreated activity can redraw the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info ScrollView; it is captured in onSaveInstanceState
     * while the dialog is showing, reapplied after layout in onPrepareDialog, and reset to 0
     * whenever a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * Visibility for the blinker to apply on its next tick; the tick applies it and then flips it,
     * so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ResourceColors.getDefaultColor, and
     * the share actions pass it to ResourceColors.getLabel for their fallback text.
     */
    int themeIndex = -1;
    /**
     * These flags decide which long-press menu items onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; with these starting values only share
     * appears next to the details item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the bar with its icon; when false it
     * removes the item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * The activity's own playlist; onServiceConnected swaps in the service's instance when the two
     * match, and PlaylistManagerReceiver replaces it with the manager's result after a load or
     * expand.
     */
    private Playlist playlist;
    /**
     * Read from the launching intent's AutoPlayTrack extra only on a fresh start, so a recreation
     * after rotation does not start the track again; cleared after one use.
     */
    private int autoPlayTrack = -1; // >= 0: play this track once the service is bound, -1: don't auto play
    private boolean autoPlayPending; // true: play the first track once the service and playlist are ready
    /**
     * Set by cacheConnection and null until that binding completes; the cache actions fall back to
     * starting AudioCacheService with explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Stops onStart from issuing a second bindService while a bind is in flight; playTrack sets it
     * too, and onStop clears it after unbinding so the next onStart binds again.
     */
    private boolean bindRequested = false;
    private CacheCallback cacheConnectionState;
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect;
     * playTrack uses it to choose between binding and refreshing the UI.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamMode playerMode = StreamMode.STREAM;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private View trackInfoView;
    /**
     * A single Toast reused by showToast, so a quick series of mode changes replaces the text on
     * screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Background task that fetches the track info for the progress dialog (id 3); canceling that
     * dialog or destroying the activity cancels it, and showTrackInfo clears it once a result
     * arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * pendingRequestCode holds one of the RINGTONE/NOTIFICATION/ALARM request codes and
     * pendingRequestType holds the track position; both are -1 when no ringtone request is in
     * progress, and they survive the trip to the settings screen or the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private int displayRotation = -1;
    /**
     * The track whose info is being fetched; it is saved as GettingTrackInfo so a recreated
     * activity restarts the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingAudioItem;
    private String statusText;
    /**
     * A URI compared in shouldLoadHtml; volatile makes a write on one thread visible to reads on
     * another, and the value is kept in the saved-state bundle.
     */
    volatile String lastBad7Html;
    /**
     * The refresh action item, which doubles as the progress indicator while the playlist expands;
     * it is null before the menu exists or when the refresh item was removed.
     */
    private MenuItem progressMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start
     * the indicator later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is set whenever the playlist turns out
     * to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;
    /**
     * Static, so every instance of this activity shares one ParentChecker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity;
     * showTrackInfo and the asset error path use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeView;
    private TextView statusView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * 50 identifies the return from the system write-settings screen; 1 to 3 serve both as the
     * permission request codes and as pendingRequestCode values, and requestRingtonePermission and
     * onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    
    /**
     * Builds the share text for one track: the title, then a parenthesised, comma-separated list
     * of whichever of artist, album and year are non-empty, then the URI for streams, all passed
     * through the share_current_track format. For title "Song", artist "A", no album and year
     * "1999" the inner text is "Song (A, 1999)", and a stream with URI "u" gives "Song (A, 1999)
     * u". An item with no title uses its URI alone, and a null item formats an empty string.
     */
    private String buildTrackTitle(AudioItem a)
    {
        String s = "";
        if (a == null)
            return getString(R.string.share_current_track, s);
        
        String t = a.title;
        if (t != null && t.length() > 0)
        {
            String artist = a.artist;
            String album = a.album;
            String year = a.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one detail exists; each branch puts ",
            // " only between details that are present, in the fixed order artist, album, year.
            if (hasArtist || hasAlbum || hasYear)
            {
                t += " (";
                if (hasArtist)
                {
                    t += artist;
                    if (hasAlbum)
                        t += ", " + album;
                    if (hasYear)
                        t += ", " + year;
                }
                else if (hasAlbum)
                {
                    t += album;
                    if (hasYear)
                        t += ", " + year;
                }
                else if (hasYear)
                    t += year;
                
                t += ")";
            }
            // For streams the address is appended after a space, so whoever receives the shared
            // text can open the station.
            if (a.isStream())
            {
                if (t.length() > 0)
                    t += " ";
                t += a.uri;
            }
            s = t;
        }
        else 
        {
            // With no title the URI stands alone; if that is also empty, s stays "" and only the
            // format string's own text is shared.
            String u = a.uri;
            if (u != null && u.length() > 0)
                s = a.uri;
        }
            
        return getString(R.string.share_current_track, s);
    }
    
    /**
     * Starts or finishes a ringtone request once system settings can be written. The request code
     * and track position are stored first so the permission callbacks can finish the job. If
     * storage write permission is missing, the user either sees a rationale dialog or goes
     * straight to the system prompt with the request code, and onRequestPermissionsResult
     * completes the job. If the permission is already held, setRingtone runs at once.
     */
    private void requestRingtonePermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        // Only the OK button continues to the system prompt; Cancel, any other
                        // button and dismissal all clear the pending request, so a stale position
                        // is not reused later.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes the stored pendingRequestCode, which still equals type unless
                            // another request replaced it while the dialog was open.
                            ActivityCompat.requestPermissions(Radio234621.this,
                                    new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.write_external_storage_rationale), listener, cl);
            }
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
        }
        else
        {
            // Permission already held: maps the request code to its RingtoneManager type; an
            // unknown code does nothing, and the pending pair is cleared either way.
            switch (type)
            {
            case RINGTONE_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_REQUEST_CODE:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    /**
     * Asks the manager service to LOAD the JSON playlist file with the given maximum age. The
     * outcome arrives as PLAYLIST_LOADED, which installs the playlist, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Start an intent to load the playlist
        // The PlaylistManagerReceiver will be notified of the result
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.LOAD", null,
                this, Radio234621_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234621_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }
    
    /**
     * Called by a track-info listener with its result. Clearing pendingTask and pendingAudioItem
     * first stops a later cancel of the progress dialog from canceling a finished task, and stops
     * the item from being saved as still pending. The dialog work is posted to the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final TrackStats s)
    {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null)
        {
            // The order matters: the progress dialog is removed, the fields are filled, and
            // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the
            // views only while that flag is true.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, s);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldLoadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * Fills the dialog fields from the item and, when real stats exist, from the stream
     * statistics. With a song title the dialog title becomes the item title, a blank line, then
     * the song; for example "Radio X" and "Y" give "Radio X", two line separators, "Y". Artist,
     * album and year are always set to empty strings, so onPrepareDialog hides those rows after
     * any fill.
     */
    private void fillTrackInfo(AudioItem item, TrackStats s)
    {
        String ss;
        // TrackStats.empty() is compared by reference and serves as the no-data value; showing it
        // leaves the stream section empty and the title plain.
        if (s != null && s != TrackStats.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (s.getSongTitle().length() > 0) ?
                    item.title + nl + nl + s.getSongTitle() : item.title;
            // The header is stream_header2 when streamStatus is non-zero and stream_header1
            // otherwise; then follow bitrate with sample rate, current listeners, peak listeners
            // and maximum listeners, one per line.
            ss = getString(s.streamStatus != 0 ? R.string.stream_header2 : R.string.stream_header1) + nl +
                    getString(R.string.stream_headline0, s.bitrate, s.sampleRate) + nl +
                    getString(R.string.stream_headline1, s.currentListeners) + nl +
                    getString(R.string.stream_headline2, s.peakListeners) + nl +
                    getString(R.string.stream_headline3, s.maxListeners);
        }
        else
        {
            trackInfoTitle = item.title;
            ss = "";
        }
        
        trackInfoShoutcast = ss;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Applies a playlist mode everywhere it is used: the activity's playlist, the service's
     * playlist (which may be a different object) and the PLAYLIST_MODE preference that
     * getPlaylistMode reads first. commit writes synchronously. The toast appears only for a
     * non-empty message, so the menu actions, which pass null, change the mode silently.
     */
    private void setPlaylistMode(Playlist.PlaylistMode m, String message)
    {
        if (playlist != null)
            playlist.playlistMode = m;
        // The service's playlist is set separately because, after a load, the activity and the
        // service can hold distinct Playlist objects for the same list.
        Playlist s = (audioService != null) ? audioService.getPlaylist() : null;
        if (s != null)
            s.playlistMode = m;
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", m.name());
                spe.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode rather than
     * by editing its playlist. REPEAT_MODE is written here, while the playlist broadcast handlers
     * set repeatMode to OFF on every load or expand.
     */
    private void setRepeatMode(Playlist.RepeatMode m, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(m);
        if (playlist != null)
            playlist.repeatMode = m;
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", m.name());
                spe.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Uses one listener for both OK and Cancel, so the listener tells them apart through the which
     * argument; the back key or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cl)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cl);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Shows pause instead of play only when the service is playing and holds this activity's
     * playlist, so playback started elsewhere leaves the play button showing. Both buttons are
     * looked up lazily and skipped when absent from the layout.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    
    /**
     * False when the cache service is not bound or the name is empty; otherwise checks whether a
     * file exists at the path the cache service reports for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True for any non-null URI other than lastBad7Html; onPrepareDialog uses it to decide whether
     * a stream's info is downloaded or shown as empty stats.
     */
    private boolean shouldLoadHtml(String s)
    {
        return s != null && !s.equals(lastBad7Html);
    }
    
    /**
     * From Android M, writing system settings is granted on a system settings screen rather than
     * through a runtime prompt. After the rationale dialog, OK opens that screen for this package
     * with WRITE_SETTINGS_REQUEST_CODE. onActivityResult then retries with the stored request code
     * and position if the grant was given.
     */
    private void requestSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingRequestType = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the grant screen for
                    // this package directly.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                }
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_rationale), listener, cl);
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping its current track. If the service
     * holds a different object that does not match the new list, the service is left alone because
     * it is playing another playlist. Otherwise the current position is carried across, the
     * service's player state is copied, and the new list is installed. A service with no playlist
     * at all simply receives the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist s = audioService.getPlaylist();
            if (s != null)
            {
                Playlist.prepare();
                // When the service already holds this activity's playlist object, nothing needs
                // looking up and only the state is copied.
                if (s != playlist)
                {
                    if (!s.matches(newPlaylist))
                        return;
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is found in the new list by equality and then by
                    // URI. For example, if index 4 no longer holds the current item, the lookup
                    // finds its new position.
                    int index = s.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(s.getItem(index), audioService.getCurrentItem()))
                    {
                        // Look the current track up in the new playlist
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    // A position that could not be found (-1) leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Sync the playlist playing state to the service
                newPlaylist.playerState = audioService.getState();
            }
            // Player type 3 matches the PLAYER_TYPE extra this activity sends with its own play
            // and start intents.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Null and empty messages are ignored; the Toast is created once with empty text and reused
     * for each message.
     */
    private void showToast(String s)
    {
        if (s == null || s.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(s);
            toast.show();
        }
    }
    
    /**
     * Colors the play, pause and stop icons and the status and time text. A swatch of -1 means
     * there is no toolbar swatch, so the primary color becomes the contrast color of the theme's
     * colorSecondary; if that attribute does not resolve, the previous primaryColor stays.
     * accentColor blends colorSecondary with the primary color, or equals the primary color when
     * the attribute is missing.
     */
    private void applyThemeColors(int swatch)
    {
        if (swatch == -1)
        {
            int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorSecondary);
            if (attr != 0)
            {
                final int c = ThemeAttributes.getColor(this, attr);
                primaryColor = ThemeAttributes.getContrastColor(c);
            }
        }
        else
            primaryColor = swatch;
        
        accentColor = primaryColor;

        int attr = ThemeAttributes.resolveAttribute(this, R.attr.colorSecondary);
        if (attr != 0)
        {
            final int c = ThemeAttributes.getColor(this, attr);
            accentColor = ThemeAttributes.blendColor(c, primaryColor);
        }

        // Apply these colors
        ImageView v = (ImageView) findViewById(R.id.play_button);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause_button);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.status_text_view);
        if (tv != null)
            tv.setTextColor(primaryColor);
        tv = (TextView) findViewById(R.id.time_text_view);
        if (tv != null)
            tv.setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.stop_button);
        if (v != null)
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Checks each precondition in turn and stops with a long toast at the first failure: external
     * storage mounted, a playlist present, a readable item at the position, not a stream, and, for
     * phone ringtones, a phone. On success SetRingtoneService does the work, using the item, the
     * playlist folder and the ringtone type, and reports back through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneTypes)
    {
        // Must have an sdcard ...
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, 
                    getString(R.string.no_mounted_media, ringtoneTypeName(ringtoneTypes)), 
                    Toast.LENGTH_LONG).show();
            return;
        }
        
        // playlist must be set
        if (playlist != null)
        {
            AudioItem a = null;
            boolean valid = playlist.isValidIndex(trackIndex);
            if (valid)
                a = playlist.getItem(trackIndex);
            if (a != null)
            {
                // Streams can't be used as ringtones
                if (a.type.isStream())
                {
                    Toast.makeText(this, 
                            getString(R.string.no_remote, ringtoneTypeName(ringtoneTypes)), 
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Not permitted to set a phone ringtone on a non-phone
                if (!isPhone() && ringtoneTypes == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.ringtones_not_supported, Toast.LENGTH_LONG).show();
                    return;
                }
                
                // Start a service to do this
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                // The folder is passed with the item because asset tracks are stored under
                // folder/uri, as the asset path logic in onPrepareDialog also shows.
                ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", a);
                ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", ringtoneTypes);
                startService(ringtoneIntent);
            }
            else
                Toast.makeText(this, R.string.cannot_read, Toast.LENGTH_LONG).show();
        }
        else
        {
            // No playlist
            Toast.makeText(this, R.string.playlist_not_supported, Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTimeText(String s)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_text_view);
        if (timeView != null)
            timeView.setText(s);
    }
    
    /**
     * Sets the activity playlist's current index, then checks that the adapter has an item at that
     * position before doing anything else. It then hands the playlist to the service with autoplay
     * off and sends the play action with the track index. Nothing plays while audioService is
     * null, so a click made before the first binding completes is dropped.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // Verify this is a valid track index
        PlaylistAdapter a = null;
        AudioItem item = null;
        // The check uses the adapter's item, so a position outside the list the adapter shows, or
        // a missing adapter, ends the call.
        a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null)
            item = a.getItem(trackIndex);
        if (item != null)
        {
            // Send an intent to the audio service
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Forgetting the cached status view makes syncPlaybackUi, which sets the status
                // only while statusView is null, fetch the service's now-playing text again.
                statusView = null;
            
                // If the binding has dropped, binding again leads to onServiceConnected, which
                // refreshes the UI; otherwise the UI is refreshed here.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncPlaybackUi();
            }
        }
    }
    
    /**
     * The text is kept in statusText as well as shown, so it can be saved across recreation and
     * compared with the stream name by the broadcast handlers.
     */
    private void setStatusText(String s)
    {
        statusText = s;
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text_view);
        if (statusView != null)
            statusView.setText(s);
    }
    
    /**
     * Reconciles the activity with the service each time a binding completes. It takes the service
     * from the binder's reference, refreshes the controls, and resumes blinking if this playlist
     * is paused. Then it settles which playlist the service plays and applies any pending
     * autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() may return null; the code below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();

            // A paused session of this playlist shows the blinking elapsed time again after
            // reconnecting.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // If the service is already playing, don't override it with
            // the activity, just present what the service is playing
            if (playlist != null && audioService != null)
            {
                // A service with an empty playlist takes this activity's; a service with a
                // matching list is kept and its instance is adopted, so index and state are
                // shared; a service playing another list is left untouched.
                Playlist s = audioService.getPlaylist();
                if (s == null || s.size() == 0)
                {
                    // Apply this playlist ...
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoResume());
                }
                else if (playlist.matches(s))
                {
                    // The adapter is switched to the same instance so rows reflect the service's
                    // current index and state.
                    playlist = s;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoResume());
                    // Also update the adapter playlist
                    PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                    if (a != null)
                        a.setPlaylist(s);
                }
                
                // An explicit track takes precedence over the generic first-track request; both
                // flags are cleared after one use so a later reconnect does not start playback
                // again. serviceBound is already true here, so playTrack refreshes the UI instead
                // of binding again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /**
     * On connect, opens audio_cache.dat and then merges Radio234621_cache.dat into it; the open
     * comes first so the merge has a file to merge into.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // No null check follows serviceRef.get() here, so a cleared reference would fail at
            // this call.
            audioCacheService.openFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio234621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };
    
    /**
     * Each tick shows or hides the elapsed time; ticks before timeView is looked up change
     * nothing, and stopBlinking restores visibility when blinking ends.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }});
    
    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, and the callers shown pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone_name);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_tone_name);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_tone_name);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }
    
    /**
     * Refreshes the seek bar and elapsed time from the service, then posts itself again after 1000
     * ms only while the service reports playing, so the loop ends by itself on pause or stop. It
     * posts through seekBar when there is one and through timeView otherwise, which is why onStop
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none yet; the bar receives -1, which
                    // ProgressBar clamps to 0, and the time shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // syncPlaybackUi posts this runnable whenever it finds the service playing, so
                    // onStop's removeCallbacks on both views is what ends every pending run.
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Returns false, so the service is given autoplay off when it receives this playlist in
     * onServiceConnected.
     */
    private static boolean isAutoResume()
    {
        return false;
    }
    
    /**
     * Yields "radio_event"; toLowerCase uses the default locale.
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service. A PlaylistExpander
     * descriptor with the path, automatic build type, current mode and repeat off becomes the
     * manager's current playlist, then EXPAND is sent with the resource array ids for files,
     * titles, descriptions and track types. It asks for a save afterwards. The progress indicator
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio234621_PlaylistManager.class);
        // ownerClassName records this activity's class name, so the manager's playlist can be tied
        // back to the screen that requested it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234621/radio_playlist_226377_241078_234621";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The descriptor is stored before the intent is sent so the service finds it when it
        // handles EXPAND.
        Radio234621_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.audio_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.audio_names);
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234621_playlist.json");
        // Saving after expanding is why the PLAYLIST_EXPANDED handler, unlike the LOADED one, does
        // not call savePlaylist.
        playlistIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Start showing the progress menu
        showProgressMenu();
    }
    
    /**
     * Shows the current playlist. The first call creates the adapter and later calls swap in the
     * new playlist. The saved listIndex scroll position is then restored, and any pending autoplay
     * is applied.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The adapter receives this activity as context, item-click listener and context-menu
        // listener, plus the row layout.
        if (recyclerView.getAdapter() == null)
        {
            // Create a new adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.callout_item);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update an existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from the activity-private preferences that savePlaylistPosition writes;
        // it defaults to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // playing audio and a paused session of this same list are never interrupted; the flags
        // are cleared either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matches = false;
                Playlist newService = audioService.getPlaylist();
                matches = playlist.matches(newService);
                // matches compares this playlist with whatever the service holds; the play request
                // goes through playTrack, which needs a bound service.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean matches = false;
                Playlist newService = audioService.getPlaylist();
                matches = playlist.matches(newService);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns;
     * the playlist and repeat modes are stored here.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences(
                "com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Works out the playlist mode: a saved PLAYLIST_MODE preference wins, then the activity's
     * playlist, then the service, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode m = null;
        SharedPreferences sp = getPlayerPreferences();
        String saved = (sp != null) ? sp.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistMode
        // constant.
        if (saved != null)
            m = Playlist.PlaylistMode.valueOf(saved);
        // m can still be null here only if both the saved value and the preferred source's mode
        // are null.
        if (m == null)
        {
            if (playlist != null)
                m = playlist.playlistMode;
            else if (audioService != null)
                m = audioService.getPlaylistMode();
            else
                m = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return m;
    }
    
    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, together with the playlist's player state
     * and current track. It runs from onPause and before a refresh, and does nothing without a
     * layout manager.
     */
    private void savePlaylistPosition()
    {   
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", index);
                    // playerState.name() needs a non-null state; the saved currentTrack can be -1
                    // when no track is selected.
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist that matches this activity's, whatever the playback
     * state; the UI code uses it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null)
        {
            Playlist s = audioService.getPlaylist();
            if (playlist.matches(s))
                return true;
        }
        return false;
    }
    
    /**
     * Stops the blinker and forces the time text visible, since a tick may have left it hidden;
     * nothing happens before timeView is found.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Before Android M, writing system settings needs no runtime grant, so the check passes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Anything other than PHONE_TYPE_NONE counts as a phone, and so does a device where the
     * telephony service is missing.
     */
    private boolean isPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * If the refresh item exists, the spinner starts now and no deferral is needed.
     */
    private void showProgressMenu()
    {
        boolean start = true;
        if (progressMenuItem != null)
        {
            start = false;
            MenuItemProgress.start(progressMenuItem);
        }
        // Without the menu item, start the progress once the menu is created
        startProgressWhenReady = start;
    }
    
    /**
     * Returns the seek bar to 0 and the time to 0:00 when playback stops; the seek bar is looked
     * up again because onStop forgets it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    private void hideProgressMenu()
    {
        if (progressMenuItem != null)
            MenuItemProgress.stop(progressMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, but only when the service holds this playlist;
     * before the binding completes it does nothing. For an active service it sets the status (only
     * while statusView is not cached), shows the position, and starts the 1-second updates if
     * playing; an inactive service shows 0:00. The play/pause buttons are updated in both cases.
     */
    private void syncPlaybackUi()
    {
        // Setup any playback state now the service is bound
        if (audioService != null && isPlayingThisPlaylist())
        {
            // isActive covers a session that exists, whether playing or not; isPlaying then
            // decides whether the updates need to run.
            if (audioService.isActive())
            {
                if (statusView == null)
                    setStatusText(audioService.getNowPlayingText());
                // Display elapsed time under elapsed text area
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            }
            else
                setTimeText("0:00");
            // A service that is not playing shows the play button.
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }
    
    /**
     * Saves the current playlist to the JSON file through the manager service; the playlist is
     * handed over through the manager's static current-playlist slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist()
    {
        // Start an intent to save the playlist
        // The PlaylistManagerReceiver will be notified of the result
        Intent saveIntent = new Intent("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.action.SAVE", null,
                this, Radio234621_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234621_playlist.json");
        // The manager reads the playlist from this slot, so it must be set before startService.
        Radio234621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * The blinker starts only when paused playback of this playlist is detected.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Negative positions are ignored, such as RecyclerView.NO_POSITION (-1) for a row that is no
     * longer bound.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        final String analyticsEventName = analyticsEventName();
        final String title = getActivityTitleForAnalytics();
    }
    
    /**
     * Each menu item stores its action in the group id and the track position in the item id, and
     * onContextItemSelected reads both back. An invalid position yields an empty menu. A readable
     * item gets its title as the header and the details item (group 6); otherwise a generic header
     * is used.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem a = playlist.getItem(position);
        if (a != null)
        {
            menu.setHeaderTitle(a.title);
            menu.add(6, position, 0, R.string.context_detailed_description);
        }
        else
            menu.setHeaderTitle(R.string.context_title);
        
        // The phone-ringtone item also requires a phone, matching the check in setRingtone.
        if (canSetRingtone && isPhone())
            menu.add(1, position, 0, R.string.context_ringtone);
        if (canSetNotification)
            menu.add(2, position, 0, R.string.context_notification);
        if (canSetAlarm)
            menu.add(3, position, 0, R.string.context_reveille);
        if (canShare)
            menu.add(4, position, 0, R.string.context_share);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.title_activity_radio);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean p = false;
        return p;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_parents);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sharedState.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the return from the write-settings screen is handled here. If the grant was given and a
     * request is pending, it continues with the storage-permission step; otherwise the pending
     * request is dropped. super always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case WRITE_SETTINGS_REQUEST_CODE:
            if (canWriteSettings())
            {
                // Retry the pending ringtone request now that settings can be written
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRequestType);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles the transport buttons and the shuffle and repeat buttons. Play, pause and stop
     * become intents to the service and do nothing while it is unbound. Next and previous go to
     * the service only when it holds this playlist; otherwise they just move the selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;
        final int id = v.getId();
        if (id == R.id.play_button)
        {
            Intent intent = null;
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            // The play position is the playlist's current index, 0 only without a playlist; a
            // playlist with no selection passes -1 on to the service.
            int trackIndex = 0;
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            startService(intent);

            final String analyticsEventName = analyticsEventName();
            final String title = getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause_button)
        {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.stop_button)
        {
            if (audioService == null)
                return;
            Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(intent);
        }
        else if (id == R.id.next_button)
        {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the intent below.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null)
            {
                // Without active playback the selection moves only within bounds: at the last
                // track next leaves it unchanged, and at index 0 previous computes -1 and also
                // stays put. The list is then redrawn.
                int next = playlist.getCurrentIndex() + 1;
                if (playlist.isValidIndex(next))
                    playlist.setCurrentIndex(next);
                RecyclerView lv = recyclerView;
                RecyclerView.Adapter a = lv.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.playlist_not_supported, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.previous_button)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                return;
            }
            else if (playlist != null)
            {
                int previous = playlist.getCurrentIndex() - 1;
                if (playlist.isValidIndex(previous))
                    playlist.setCurrentIndex(previous);
                RecyclerView lv = recyclerView;
                RecyclerView.Adapter a = lv.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.playlist_not_supported, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.shuffle_button)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any other mode goes to SEQUENTIAL.
            Playlist.PlaylistMode m = getPlaylistMode();
            if (m == Playlist.PlaylistMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle));
            else
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.sequential));
        }
        else if (id == R.id.repeat_button)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or null
            // repeat mode counts as OFF.
            Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null)
                r = playlist.repeatMode;
            switch (r)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one_track));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all_tracks));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                break;
            }
            
        }
    }
    
    /**
     * Runs the long-press actions, with the group id as the action and the item id as the track
     * position. Cases that break out of the switch reach the final return true, so the selection
     * counts as consumed even when a guard stopped the action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // An item id of -1 carries no position, so the item is passed to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 3 run the same two-step ringtone flow: the system settings grant first if
        // needed, then storage permission; both paths end in setRingtone.
        switch (item.getGroupId())
        {
        case 1:
            if (canSetRingtone)
            {
                if (!canWriteSettings())
                    requestSettingsPermission(RINGTONE_REQUEST_CODE, position);
                else
                    requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                return true;
            }
            break;
        case 2:
            if (canSetNotification)
            {
                if (!canWriteSettings())
                    requestSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                else
                    requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                return true;
            }
            break;
        case 3:
            if (canSetAlarm)
            {
                if (!canWriteSettings())
                    requestSettingsPermission(ALARM_REQUEST_CODE, position);
                else
                    requestRingtonePermission(ALARM_REQUEST_CODE, position);
                return true;
            }
            break;
        case 4:
            if (canShare)
            {
                Intent shareIntent = null;
                // Format some plain text to share ...
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.playlist_not_supported, Toast.LENGTH_LONG).show();
                    break;
                }

                AudioItem a = playlist.getItem(position);
                if (a == null)
                {
                    Toast.makeText(this, R.string.cannot_read, Toast.LENGTH_LONG).show();
                    break;
                }

                // The share body uses buildTrackTitle; if that is empty, the theme label from
                // ResourceColors fills the format instead.
                final String trackTitle = buildTrackTitle(a);
                String body = trackTitle.length() == 0 ?
                        getString(R.string.share_current_track, ResourceColors.getLabel(this, themeIndex)) :
                        trackTitle;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null)
                {
                    a.type.isStream();
                    // Storing the item before showDialog(3) matters because onPrepareDialog reads
                    // pendingAudioItem to start the fetch.
                    pendingAudioItem = a;
                    showDialog(3);
                }
            }
            break;

        case 11:
            if (playlist != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null && a.isDownloadable() && !a.type.isStream())
                {
                    // Group 11 downloads a track and plays it afterwards. Each PendingIntent gets
                    // a fresh request code from IdGenerator, because PendingIntents with the same
                    // code and equivalent intents would otherwise be reused rather than created
                    // separately.
                    int downloadNotificationId = IdGenerator.next();
                    final Playlist p = playlist;
                    final String displayName = a.title;

                    // The play intent carries everything needed to play later without this
                    // activity: track index, player type, playlist id, the manager's action
                    // prefix, the title when present, and a PendingIntent that reloads the
                    // playlist file.
                    Intent cached = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY",
                            null, Radio234621.this, AudioService.class);
                    cached.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", position);
                    cached.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    if (p != null)
                        cached.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", p.id);
                    cached.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio234621_PlaylistManager.getActionPrefix());
                    if (displayName != null && !displayName.isEmpty())
                        cached.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", displayName);
                    // The playlist-reload intent is wrapped in its own PendingIntent so the
                    // service can reload the list when the download finishes.
                    Intent loadIntent = Radio234621_PlaylistManager
                            .createLoadIntent(this, "Radio234621_playlist.json");
                    cached.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // If no PendingIntent is created, an error toast is shown and the download is
                    // not started.
                    PendingIntent playIntent = PendingIntent.getService(
                            this, downloadNotificationId, cached, 0);
                    if (playIntent == null)
                    {
                        Toast.makeText(this, R.string.audiocache_error, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                    // intent with AUTOPLAY true carries the same PendingIntent.
                    if (audioCacheService != null)
                        audioCacheService.startDownload(a.uri, false, true, playIntent);
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", a.uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    final String analyticsEventName = analyticsEventName();
                    final String title = getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
            
        // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent with
        // AUTOPLAY false; only downloadable items that are not streams qualify.
        case 12:
            if (playlist != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null && a.isDownloadable() && !a.type.isStream())
                {
                    if (audioCacheService != null)
                        audioCacheService.downloadFile(a.uri);
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", a.uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            return true;
            
        // Group 13 cancels a download only through a bound cache service; with the service unbound
        // nothing happens.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null)
                    audioCacheService.cancelDownload(a.uri);
            }
            return true;

        // Groups 14 and 15 both play the chosen track.
        case 14:
        case 15:
        {
            playTrack(position);
            final String analyticsEventName = analyticsEventName();
            final String title = getActivityTitleForAnalytics();
            return true;
        }

        // Groups 16 and 17 pause or stop only when the service holds this playlist and the
        // position is playable, so they cannot affect another playlist's playback.
        case 16:
            if (audioService != null)
            {
                boolean service = false;
                if (playlist != null)
                    service = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                if (service)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            
        case 17:
            if (audioService != null)
            {
                boolean service = false;
                if (playlist != null)
                    service = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position);
                if (service)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
            
        // Group 18 resets the saved cache progress of the track to 0. If the service is playing
        // this track's playlist and the position is playable, it stops playback first; for another
        // playlist it only resets the progress. Without a bound cache service only the stop
        // happens. The list is then redrawn.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean updated = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position))
                {
                    // Stop the service
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                    updated = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                    updated = true;
                }
                if (updated)
                {
                    RecyclerView lv = recyclerView;
                    RecyclerView.Adapter a = lv.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Group 19 removes the track from the cache, directly or with a DELETE intent when the
        // cache service is unbound.
        case 19:
            if (playlist != null)
            {
                AudioItem a = playlist.getItem(position);
                if (a != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(a.uri);
                    }
                    else
                    {
                        Intent intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", a.uri);
                        startService(intent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }                        
        // Reached by the cases that break out of the switch, whether or not their action ran.
        return true;
    }
    
    /**
     * Sets up the screen. It inflates the audio pane, wires the buttons and list, and restores
     * track-info and progress state from the bundle. It then gets a playlist: straight from
     * resources, or by asking the manager service to load it. It ends by loading the ad banner and
     * applying the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.title_activity_radio);
        
        // Set the contents of the toolbar pane.
        final ViewStub vs = (ViewStub) findViewById(R.id.pane_view_stub);
        // The pane is inflated before the button lookups below.
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.pane_audio);
            // -1 is View.NO_ID, so the inflated view keeps the id given in its own layout.
            vs.setInflatedId(-1);
            final View inflated = vs.inflate();
            if (inflated == null)
                vs.setVisibility(View.GONE);
        }
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play_button);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop_button);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size lets RecyclerView skip measuring itself again when items change, since row
        // changes do not alter its size.
        recyclerView = (RecyclerView) findViewById(R.id.audio_list);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // themeIndex is still -1 in a new instance, so the default color is looked up here.
        if (themeIndex == -1)
            themeIndex = ResourceColors.getDefaultColor(this);

        boolean gettingTrackInfo = false;
        boolean booleanResult = false;

        Bundle savedState = savedInstanceState;

        // Restores what onSaveInstanceState wrote. A saved pending item marks a track-info fetch
        // that was in progress, which onPrepareDialog(3) restarts when the dialog is shown again.
        if (savedState != null)
        {
            booleanResult = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = booleanResult;
            lastBad7Html = savedState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        // The autoplay extra is read only on a fresh launch; after recreation the saved state
        // applies instead.
        Intent intent = getIntent();
        if (intent != null && savedState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Starts false on every creation; nothing in onCreate requests playing the first track.
        autoPlayPending = false;
        
        // If the manager is not already loading, this decides how the playlist is obtained. If it
        // is loading, its result arrives as a broadcast once onStart has registered the receiver.
        if (!Radio234621_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.audio_track_types,
                    R.array.audio_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age 0 when track info was pending or showing before recreation,
                // otherwise 86400000 ms, which is 24 hours.
                long maxAgeMillis = gettingTrackInfo || booleanResult ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The playlist doesn't need expanding, so build it from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously from the four resource arrays, with the same settings
                // expandPlaylist uses, so the list shows at once.
                expander.path = "Radio234621/radio_playlist_226377_241078_234621";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.audio_files, R.array.audio_names,
                        R.array.audio_descriptions, R.array.audio_track_types);
                loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loaded.playlistMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed here; after recreation the
            // restored values stand.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.audio_track_types,
                        R.array.audio_files);
        
            // An expansion still in progress shows the spinner again.
            if (Radio234621_PlaylistManager.isExpanding(this))
                showProgressMenu();
        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout lv = (LinearLayout) findViewById(R.id.adLayout);
        AdBannerHelper.loadBanner(this, lv);
        
        // "window" is the value of Context.WINDOW_SERVICE; the rotation is recorded once at
        // creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means no toolbar swatch yet; onToolbarSwatchReady applies the real one later.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info in an inflated view kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate
     * progress dialog shown while the info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int id)
                        {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not treat the dialog as still open.
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            progressDialog.setIndeterminate(true);
            // Canceling aborts the running task and removes the dialog so the next showDialog(3)
            // builds a new one; with no task running, canceling only dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel the pending track info request
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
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
     * Inflates the action items. Share is pinned with its icon or removed, depending on
     * showShareAction. The refresh item is kept, and used as the progress indicator, only when
     * needRefreshAction is set. A progress request made before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_items, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.action_share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.share);
            }
        }
        else
            menu.removeItem(R.id.action_share);
        // Keeping a reference to the refresh item lets showProgressMenu and hideProgressMenu drive
        // it later.
        if (needRefreshAction)
        {
            progressMenuItem = menu.findItem(R.id.action_refresh);
            // startProgressWhenReady is only set to true by showProgressMenu
            if (startProgressWhenReady)
                showProgressMenu();
        }
        else
        {
            progressMenuItem = null;
            menu.removeItem(R.id.action_refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same adLayout container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout lv = (LinearLayout) findViewById(R.id.adLayout);
        AdBannerHelper.loadBanner(this, lv);
    }
    
    /**
     * Cancels any track-info fetch so its listener does not show a dialog on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Handles the action bar. Share builds text from what the service is playing or from the
     * selected track. Refresh saves the scroll position and expands the playlist again. The mode
     * items change settings, and items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        switch (id)
        {
        case R.id.action_share:
            String s = "";
            // For an active service the now-playing text is shared unless it equals the generic
            // stream name, followed by the URI for streams; for example "Song" on stream "u" gives
            // the formatted "Song" plus " u".
            if (audioService != null && audioService.isActive())
            {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.stream_name)))
                    s = getString(R.string.share_current_track, name);
                AudioItem a = audioService.getCurrentItem();
                if (a != null && a.isStream())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += a.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Without an active service, the playlist's selected track is described through
                // buildTrackTitle.
                AudioItem a = playlist.getCurrentItem();
                s = buildTrackTitle(a);
            }
            // Empty text falls back to the theme label, as in the long-press share.
            String body = s.length() == 0 ? 
                    getString(R.string.share_current_track, ResourceColors.getLabel(this, themeIndex)) :
                        s;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(shareIntent);
            break;

        // The scroll position is saved first so refreshPlaylistView can restore it when the
        // expanded list arrives.
        case R.id.action_refresh:
        {
            savePlaylistPosition();
            expandPlaylist();
            final String analyticsEventName = analyticsEventName();
            final String title = getActivityTitleForAnalytics();
            break;
        }
        // Shuffle and sequential change the mode but leave handled false, so the superclass also
        // receives the item.
        case R.id.action_shuffle:
            setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.action_sequential:
            setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        // The repeat items act only with a playlist; without one they also go to the superclass.
        case R.id.action_repeat_off:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.action_repeat_one:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.action_repeat_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
            break;
        case R.id.action_expansion_needed:
            Toast.makeText(this, R.string.refresh_all_files, Toast.LENGTH_LONG).show();
            break;
        case R.id.stop_button:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
            
        default:
            handled = false;
            break;
        }
        
        // An item the superclass does not handle returns false; everything else returns true.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
            handled = true;
        }
        return true;
    }

    /**
     * Saves the list position and current track on every pause, so a later refresh or recreation
     * can restore them.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }
    
    /**
     * Fills dialog 2 from the track-info fields each time it is shown, and starts the fetch for
     * dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Views are filled only while showingTrackInfo is set, which showTrackInfo sets before
            // showDialog(2).
            if (showingTrackInfo && trackInfoView != null)
            {
                // Initialize the views
                TextView tv = (TextView) trackInfoView.findViewById(R.id.dialog_title);
                // An empty title shows the not-found title instead.
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_info_not_found_dlg_title));
                final View artistLabel = trackInfoView.findViewById(R.id.artist_label);
                final View artistDivider = trackInfoView.findViewById(R.id.artist_divider);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist);
                // Each optional section shows or hides its label, divider and text together,
                // depending on whether the field is non-empty; the same pattern repeats for album,
                // year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistDivider != null)
                        artistDivider.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                final View albumLabel = trackInfoView.findViewById(R.id.album_label);
                final View albumDivider = trackInfoView.findViewById(R.id.album_divider);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumDivider != null)
                        albumDivider.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                final View yearLabel = trackInfoView.findViewById(R.id.published_label);
                final View yearDivider = trackInfoView.findViewById(R.id.published_divider);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.published);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearDivider != null)
                        yearDivider.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                final View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_label);
                final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_divider);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast);
                // The stream section holds the statistics text that fillTrackInfo builds from
                // TrackStats.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionLabel = trackInfoView.findViewById(R.id.description_label);
                final View descriptionDivider = trackInfoView.findViewById(R.id.description_divider);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position after being populated
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollView);
                        // Posting the scroll lets it run after the newly set description has been
                        // laid out, so the saved offset fits the new height.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;            
        // Chooses how to fetch the pending item's info. Streams use a Downloader on the URI, or
        // show empty stats when shouldLoadHtml says no. Assets use AssetTrackInfoTask on a file
        // descriptor, and anything else uses TrackInfoLoader on the URI. Every listener ends in
        // showTrackInfo, which replaces this dialog with dialog 2.
        case 3:
            if (pendingAudioItem != null)
            {
                final AudioItem a = pendingAudioItem;
                if (a.type.isStream())
                {
                    if (shouldLoadHtml(a.uri))
                    {
                        pendingAudioItem = a;
                        Downloader downloader = new Downloader(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackStats stats)
                            {
                                showTrackInfo(a, stats);
                            }
                        });
                        pendingTask = downloader;
                        downloader.execute(new String[]{a.uri});
                    }
                    else
                        showTrackInfo(a, TrackStats.empty());
                    break;
                }
                pendingAudioItem = a;
                // A single listener shared by the asset and loader paths, bound to this item
                // through the final local a.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfo(TrackStats stats)
                    {
                        showTrackInfo(a, stats);
                    }
                };
                if (a.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        // The asset path is folder/name when the playlist has a folder
                        String path = a.uri;
                        // A non-empty playlist folder prefixes the asset path; for folder "f" and
                        // URI "x.mp3" the file opened is "f/x.mp3".
                        String rootPath = (playlist != null) ? playlist.folder : null;
                        if (rootPath != null && !"".equals(rootPath))
                            path = rootPath + "/" + path;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the task is dropped and empty stats are
                        // shown through the handler, so the dialog still closes.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingAudioItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(a, TrackStats.empty());
                                }
                            });
                        }
                    }
                    break;
                }
                TrackInfoLoader loader = new TrackInfoLoader(listener);
                pendingTask = loader;
                loader.execute(new String[]{a.uri});
            }
            else if (handler != null)
            {
                // With no pending item, dialog 3 is removed on a later pass of the handler's loop
                // rather than left spinning.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
            break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. A grant for one of the three ringtone codes calls
     * setRingtone with the stored position; a denial does nothing, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Resume the permission transaction
                setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Resume the permission transaction
                setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Resume the permission transaction
                setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared after every result, granted or not, so an old request cannot
        // be resumed by mistake.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    
    /**
     * When the activity returns from the stopped state with an expandable playlist, this reloads
     * it according to the manager's saved status: EXPANDED expands again, SAVED loads with a
     * 24-hour maximum age, and any other status leaves it as is. The ad helper is reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The system calls this only when the activity is recreated for a configuration change, so the
     * flag tells that case apart from a plain finish until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The pending item is written only when present, and the
     * track-info scroll offset is read from the live view only while the dialog is showing;
     * otherwise the key is omitted and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {   
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is taken from the view itself because trackInfoScrollY is updated only here
        // and in showTrackInfo.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollView);
            if (scrollView != null)
            {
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
    
    /**
     * Binds to AudioService once and registers the three local receivers, each created only when
     * null; onStop unbinds and nulls them, so every start sets them up again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The stream mode is read again on each start, so a preference change takes effect when
        // the screen returns.
        playerMode = PodcastPreferences.getStreamMode(this);
        
        // The bind intent carries the START action and player type 3; onServiceConnected does the
        // reconciling once the service is bound.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app226377.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Registration uses LocalBroadcastManager, so these receivers get only broadcasts sent
        // within this app's process.
        if (audioServiceReceiver == null)
        {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter f = new IntentFilter("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
        }
        // Usually does nothing on a first start, because audioService is still null until the
        // binding completes.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache sync,
     * unbinds, unregisters the receivers, and stops every repeating UI update. The cached status
     * view and seek bar are forgotten so they are looked up again after restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Checking isSaving avoids starting a second save while one is still in progress.
        if (playlistExpandable && !Radio234621_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking and the progress updates restart from onStart and onServiceConnected.
        stopBlinking();
        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // These views are looked up again when next used, so no stale reference survives into the
        // next start.
        statusView = null;
        seekBar = null;
        
        // The progress indicator is turned off, and its deferred start cleared, when the screen is
        // no longer visible.
        hideProgressMenu();
    }
    
    /**
     * Called with the toolbar colors. A color of -1 leaves the pane background unchanged;
     * otherwise the pane takes the toolbar color. The swatch is passed to applyThemeColors, where
     * -1 means derive the colors from the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatch)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout tp = (LinearLayout) findViewById(R.id.pane_view_stub);
            if (tp != null)
                tp.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatch);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the activity_radio layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_radio);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart; neither branch changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the manager service's results. A loaded or expanded playlist replaces the
     * activity's, with repeat reset to OFF and the saved mode applied, and is handed to the
     * service and the list. PLAYLIST_NOT_LOADED falls back to expanding from resources, and an
     * ERROR with an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Computed before the playlist is replaced: true when the service exists and either
            // holds no playlist or one matching the current list, which decides whether the
            // service is given the new list again below.
            boolean isPlaying = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist)));
            if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode m = getPlaylistMode();
                // The manager's static current playlist is where the loaded result is handed over;
                // a null result changes nothing.
                Playlist p = Radio234621_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.playlistMode = m;
                    // The service's current track is carried over before refreshPlaylistView runs,
                    // so the autoplay checks there see the service's updated state.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back to the file right away; the expanded branch
                    // skips this because its request already asked for a save.
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // Paused playback of this playlist starts the blinking elapsed time again
                    // after the swap.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Build the playlist from the resources
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as the loaded branch, after which the spinner started by
                // expandPlaylist is hidden, whether or not a playlist came back.
                Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode m = getPlaylistMode();
                Playlist p = Radio234621_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = r;
                    playlist.playlistMode = m;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideProgressMenu();
            }
            else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.Radio234621.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException on a name with no matching constant.
                String strStatus = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideProgressMenu();
                        break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Updates the controls from AudioService broadcasts, ignoring any that arrive while the
     * service holds a different playlist. STATE_CHANGED switches buttons, blinking and status;
     * POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR update the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action))
            {
                String strState = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                // The state string must be a PlaybackState name; valueOf rejects anything else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                RecyclerView.Adapter adapter;
                switch (state)
                {
                // Preparing shows the pause button early, stops blinking and resets the position
                // while the now-playing text is fetched.
                case Preparing:
                    if (audioService != null)
                        setStatusText(audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Stopped resets the progress and shows play; the status is cleared unless it is
                // the generic stream name.
                case Stopped:
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.stream_name)))
                        setStatusText("");
                    break;
                // Playing goes through syncPlaybackUi, which also restarts the one-second position
                // updates.
                case Playing:
                    syncPlaybackUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                // Paused shows play and blinks the elapsed time until playback resumes or stops.
                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;
                }
                // Every state change redraws the list so the rows can show each track's state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing SEEK_POSITION extra reads as 0, which shows 0:00.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeElapsed = TimeFormatter.format(position);
                    setTimeText(timeElapsed);
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    String timeElapsed = TimeFormatter.format(position);
                    setTimeText(timeElapsed);
                }
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the generic stream name; non-empty text is replaced with ""
                // while the service is stopped, unless the current status is already the stream
                // name.
                String strStatus = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if (strStatus == null || strStatus.length() == 0)
                    strStatus = getString(R.string.stream_name);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.stream_name)))
                            strStatus = "";
                    }
                }
                setStatusText(strStatus);
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action))
            {
                // A null error message leaves the current status text in place.
                String strStatus = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if (strStatus != null)
                    setStatusText(strStatus);
            }
        }
    }
    
    /**
     * Brings the cache service's records for each playlist track in line with the files on disk
     * and with the service's current playback, off the main thread, and redraws the list when
     * anything changed. It reads everything through its activity field, which must be set before
     * execute.
     */
    final class CacheSyncTask extends android.os.AsyncTask<Object, Void, Object>
    {
        Radio234621 activity;
        
        /**
         * The result is the Boolean from doInBackground; a canceled task changes nothing, and a
         * true result redraws the list.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean syncedFiles = ((Boolean) result).booleanValue();
            if (isCancelled())
                return;
            if (syncedFiles && activity.recyclerView != null)
            {
                // Update the playlist to match
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onCancelled()
        {
        }
        
        /**
         * Returns true when any cache record was changed. It does nothing without a playlist and a
         * bound cache service. Without the audio service only the download flags are checked.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean rc = false;
            
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // The downloaded flag is kept only when ConnectivityHelper.isWifi() returns true
                // and the cached file exists; queued downloads start only when canDownload()
                // allows it.
                boolean wifiOnly = ConnectivityHelper.isWifi();
                boolean queueingEnabled = ConnectivityHelper.canDownload();
                if (activity.audioService != null)
                {
                    // Items count as playing only when the service holds this playlist; otherwise
                    // a placeholder from AudioItem.empty() stands in for the current item.
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Update the downloaded states and any playing states
                    int count = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop's cancel end the loop early.
                    for (int i = 0 ; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean samePlayingItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(path);
                                // A record marked downloaded loses the mark when the check fails.
                                // A record in state DOWNLOADED without the mark either gets it
                                // back when the check passes or is reset to NONE. Either of these
                                // last two changes counts as an update.
                                if (ci.downloaded)
                                {
                                    if (!(wifiOnly && activity.isCachedFilePresent(ci.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        rc = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiOnly && activity.isCachedFilePresent(ci.fileName))
                                        activity.audioCacheService.setDownloaded(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    rc = true;
                                }
                                final CacheItem.CacheState s = ci.state;
                                // A QUEUED record starts its download when downloading is allowed
                                // and the item is a downloadable non-stream.
                                if (queueingEnabled && s == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isStream())
                                    {
                                        // Start the queued download
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((s == CacheItem.CacheState.PLAYING ||
                                        s == CacheItem.CacheState.STREAMING) && (!isCurrent || !samePlayingItem))
                                {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    rc = true;
                                }
                            }
                            // The current item then takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrent && samePlayingItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(path, state);
                                    rc = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    rc = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync up the download status
                    int count = activity.playlist.size();
                    // Without the audio service, only the download flags are checked, using the
                    // same rules as above.
                    for (int i = 0 ; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.audioCacheService.isTracked(path))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(path);
                                if (ci.downloaded)
                                {
                                    if (!(wifiOnly && activity.isCachedFilePresent(ci.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        rc = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiOnly && activity.isCachedFilePresent(ci.fileName))
                                        activity.audioCacheService.setDownloaded(path, true);
                                    else
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    rc = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed into the Object result that onPostExecute unpacks.
            return Boolean.valueOf(rc);
        }
    }
}
