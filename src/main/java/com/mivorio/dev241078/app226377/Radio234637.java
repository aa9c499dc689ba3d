/*
 * Runs a playlist screen of radio stations that drives a separately running AudioService and
 * mirrors its playback state. The playlist is built from resource arrays, either directly in
 * onCreate or through the Radio234637_PlaylistManager service, which loads, expands and saves it
 * and reports back by local broadcast to PlaylistManagerReceiver. onStart binds AudioService and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the two calls must stay paired. Playback commands go to the service as action intents, and its
 * broadcasts update the now-playing text, timer, buttons and list rows. Context menu entries start
 * track-info dialogs, downloads, cache changes and ringtone requests that pass through two
 * permission steps.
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
 * Handles the transport buttons itself and receives the row clicks and row context-menu requests
 * of PlaylistAdapter, so every playback action on this screen goes through one of three entry
 * points: onClick, onItemClick or onContextItemSelected.
 */
public class Radio234637 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent named
     * "material" can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker materialHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView nowPlayingText;
    /**
     * audioServiceBinding is raised when bindService is issued and audioServiceBound only once
     * onServiceConnected runs; onStart checks both so it never issues a second bind while the
     * first is still pending, and onStop clears both together only after an actual unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private Playlist playlist;
    private MenuItem expandMenuItem;
    /**
     * Re-read from PodcastPreferences on every onStart, so a change made on another screen takes
     * effect the next time this one becomes visible.
     */
    private StreamMode streamingMode = StreamMode.STREAM;
    private Radio234637.CacheSyncTask cacheSyncTask;
    private String statusText;
    /**
     * Created lazily and then reused, so a quick series of mode messages replaces the text of one
     * toast instead of queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * These four flags gate both the creation of the matching context menu items in
     * onCreateItemContextMenu and their handling in onContextItemSelected; a flag that is off
     * makes the handler break out without acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean cacheMenuEnabled = false;
    private boolean removeMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Flipped on every blinker tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();
    /**
     * Refreshes the seek bar and time label from the service once a second. A position of -1 means
     * none is known and shows as 0:00. The runnable reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop and refreshPlaybackUi must start it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Radio234637.this.audioService != null) {
                if(Radio234637.this.seekBar != null) {
                    int position = Radio234637.this.audioService.getPosition();
                    if(position != -1) {
                        Radio234637.this.seekBar.setProgress(position);
                        Radio234637.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio234637.this.seekBar.setProgress(position);
                        Radio234637.this.setTimeText("0:00");
                    }

                    // Scheduling on the seek bar view ties the callback to that view's message
                    // queue; the else branch below uses the time label for the same purpose when
                    // no seek bar is held.
                    if(Radio234637.this.audioService.isPlaying()) {
                        Radio234637.this.seekBar.postDelayed(Radio234637.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio234637.this.audioService.getPosition();
                    if(position != -1) {
                        Radio234637.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio234637.this.setTimeText("0:00");
                    }

                    if(Radio234637.this.audioService.isPlaying()) {
                        Radio234637.this.timeText.postDelayed(Radio234637.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning
     * no request; it is consumed once, either when the service connects or when the playlist view
     * is refreshed, and then reset to -1.
     */
    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;
    private boolean playFirstTrackPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu;
     * playlistExpandable marks a playlist built through the manager service; progressStartPending
     * records that the refresh spinner was requested before the menu item existed. All three are
     * saved in and restored from the instance-state bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean progressStartPending;

    /**
     * Yields "radio_event", the lower-cased screen type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder carries a reference to the service object, and its get() result may be null,
        // which is why the checks below test audioService again. The UI is refreshed first,
        // against the playlist the service already holds. The playlists are then reconciled: when
        // the service has a non-empty playlist that matches ours, its instance is adopted so the
        // current track and state carry over; when it has none, ours is handed over; when it holds
        // a different list, neither side changes. Finally a pending autoplay index takes priority
        // over a pending play-first request.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio234637.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio234637.this.audioServiceBound = true;
            Radio234637.this.refreshPlaybackUi();
            // A paused session on our own playlist resumes the blinking timer, the same visual cue
            // the Paused broadcast starts.
            if(Radio234637.this.audioService != null && Radio234637.this.isPlayingCurrentPlaylist()
                    && Radio234637.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if(Radio234637.this.blinker != null) {
                    Radio234637.this.blinker.start();
                }
            }

            if(Radio234637.this.playlist != null && Radio234637.this.audioService != null) {
                Playlist servicePlaylist = Radio234637.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The adapter is pointed at the adopted instance too, so its rows show the
                    // service's current track rather than the stale local copy.
                    if(Radio234637.this.playlist.isSameAs(servicePlaylist)) {
                        Radio234637.this.playlist = servicePlaylist;
                        Radio234637.this.audioService.playerType = 3;
                        Radio234637.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio234637.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio234637.this.audioService.setPlaylist(Radio234637.this.playlist);
                    Radio234637.this.audioService.playerType = 3;
                    Radio234637.this.audioService.setAutoPlay(false);
                }

                if(Radio234637.this.autoPlayTrackIndex >= 0) {
                    Radio234637.this.playTrack(Radio234637.this.autoPlayTrackIndex);
                    Radio234637.this.autoPlayTrackIndex = -1;
                    Radio234637.this.playFirstTrackPending = false;
                } else if(Radio234637.this.playFirstTrackPending) {
                    Radio234637.this.playTrack(0);
                    Radio234637.this.playFirstTrackPending = false;
                }
            }

        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
        // code that tests it for null can still reach the old object.
        public final void onServiceDisconnected(ComponentName name) {
            Radio234637.this.audioServiceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connect the shared cache file "audio_cache.dat" is opened first and then
        // "Radio234637_cache.dat" is merged into it and deleted; the merge depends on the file
        // having been opened.
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio234637.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio234637.this.cacheBound = true;
            Radio234637.this.audioCacheService.openFile("audio_cache.dat");
            Radio234637.this.audioCacheService.mergeAndDelete("Radio234637_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            Radio234637.this.cacheBound = false;
            Radio234637.this.cacheServiceHandle = null;
        }
    };
    private CacheCallback cacheServiceHandle;
    /**
     * Each tick flips the time label's visibility using blinkVisible; callers start it on Paused
     * and stop it on Preparing, Stopped and Playing, each time forcing the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if(Radio234637.this.timeText != null) {
                if(Radio234637.this.blinkVisible) {
                    Radio234637.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio234637.this.timeText.setVisibility(View.INVISIBLE);
                }

                Radio234637.this.blinkVisible = !Radio234637.this.blinkVisible;
            }

        }
    });
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 marks the id as unset until onCreate fills in ResourceColors' default; the share
     * fallbacks use it to fetch the app label.
     */
    int appThemeId = -1;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * The ringtone request code (1, 2 or 3) and track position carried across the settings screen
     * and the permission prompts; -1 in either means no request is pending, and every exit path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private View trackInfoView;
    /**
     * Non-null while the info fetch behind dialog 3 is running; it is saved as a parcelable under
     * "GettingTrackInfo" so a recreated screen can start the fetch again.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the stream URL whose status page was last requested; declared volatile so a write from
     * any thread is visible to the UI thread reading it in isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo strings and scroll offset below are what onPrepareDialog renders into dialog
     * 2, and they are saved and restored under matching keys, so the dialog can be rebuilt after
     * recreation without fetching again.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Builds the screen in a fixed order: inflate the media controls into their stub, look up and
     * wire the buttons, set up the list, restore saved fields, read the launch intent, and only
     * then obtain a playlist. Obtaining the playlist is last because its branches read the
     * restored flags and the autoplay index.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.radio234637_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.addControlsStub);
        if(controlsStub != null) {
            // The control panel layout is only swapped into the stub here; if inflation produces
            // nothing the stub is hidden so it takes no space.
            controlsStub.setLayoutResource(R.layout.media_controls);
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let a button reference that is already held be kept; otherwise the
        // button is looked up once and this activity becomes its click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.previousButton == null) {
            this.previousButton = (ImageButton) this.findViewById(R.id.previous);
        }

        if(this.previousButton != null) {
            this.previousButton.setOnClickListener(this);
        }

        if(this.nextButton == null) {
            this.nextButton = (ImageButton) this.findViewById(R.id.next);
        }

        if(this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.playlist);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.appThemeId == -1) {
            this.appThemeId = ResourceColors.getDefaultColor(this);
        }

        boolean infoDialogShown;
        // infoDialogShown is also forced true when a fetch was in flight (a saved trackInfoItem),
        // so either case below asks the manager for a fresh load. The key "LastBad7Html" must
        // match the one onSaveInstanceState writes.
        if(savedState != null) {
            infoDialogShown = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = infoDialogShown;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                infoDialogShown = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            // A restored status line is pushed straight into the now-playing label, before the
            // service has connected and can supply its own text.
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setNowPlayingText(this.statusText);
            }

            this.progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            infoDialogShown = false;
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrackPending = false;
        // Three paths follow. If the manager is idle and the resource arrays are expandable, a
        // load request is sent and the playlist arrives later by broadcast. If they are not
        // expandable, the playlist is built here from the resource arrays and shown at once. If
        // the manager is already busy, no request is sent and only the flags and spinner are set.
        if(!Radio234637_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.station_types, R.array.station_urls);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;

                long maxAge;
                // The maximum age is one day, 86,400,000 ms, in the normal case, and 0 when a
                // track info dialog was showing or being fetched.
                if(!this.showingTrackInfo && !infoDialogShown) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylistIfStale(maxAge);
            } else {
                // Builds the playlist straight from the URL, name, description and type arrays;
                // repeat always starts OFF, and the shuffle or sequential mode comes from the
                // saved preference.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio234637/radio_playlist_226377_241078_234637";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.station_urls, R.array.station_names, R.array.station_descriptions, R.array.station_types);
                loaded.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
                loaded.playlistMode = this.getCurrentPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        } else {
            // With a saved bundle the restored flags are kept; only a fresh start recomputes them
            // from the resource arrays.
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.station_types, R.array.station_urls);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already in progress gets the refresh spinner, or a pending start if the
            // menu is not yet built.
            if(Radio234637_PlaylistManager.isExpanding(this)) {
                this.updateActionProgress();
            }
        }

        this.setVolumeControlStream(3);
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.ad_banner));
        // The display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the control colour from the theme rather than from a
        // toolbar swatch.
        this.applyThemeColor(-1);

    }

    /**
     * Uses the same string resource as the toolbar title.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.radio234637_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Repeats the banner load from onCreate once the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.ad_banner));
    }

    /**
     * A swatch of -1 means none was found, so the panel background is left alone; the control
     * colour is passed on as is, and -1 there again falls back to the theme-derived colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout panel = (LinearLayout)this.findViewById(R.id.addControlsStub);
            if(panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(controlColor);
    }

    /**
     * Picks a primary tint and a blended secondary tint and applies the primary to the play,
     * previous and next images and to the now-playing and time texts. With color -1 the primary
     * becomes the contrast colour of the theme's colorControlNormal; if that attribute resolves to
     * 0 the previous primaryColor is kept. Views missing from the layout are skipped.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int attrValue = ThemeAttributes.resolveAttribute(this, R.attr.colorControlNormal);
            if(attrValue != 0) {
                color = ThemeAttributes.getContrastColor(ThemeAttributes.getColor(this, attrValue));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and is replaced by a blend of the theme
        // control colour and the primary only when the attribute resolves.
        this.secondaryColor = this.primaryColor;
        int attrValue = ThemeAttributes.resolveAttribute(this, R.attr.colorControlNormal);
        if(attrValue != 0) {
            this.secondaryColor = ThemeAttributes.blendColor(ThemeAttributes.getColor(this, attrValue), this.primaryColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView previousView = (ImageView)this.findViewById(R.id.previous);
        if(previousView != null) {
            previousView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingView = (TextView)this.findViewById(R.id.nowPlaying);
        if(nowPlayingView != null) {
            nowPlayingView.setTextColor(this.primaryColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time);
        if(timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Supplies the layout to the base class, which calls this hook in place of a direct
     * setContentView.
     */
    protected void setContentView() {
        this.setContentView(R.layout.playlist);
    }

    /**
     * Persists the list position and player state while the screen can still be measured;
     * retainingInstance is reset here because the retain callback sets it only for the current
     * change.
     */
    protected void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its data
     * afterwards, then scrolls to the saved "listIndex" (0 by default). With a bound service it
     * then serves a pending autoplay or play-first request. Playback starts only when the service
     * is stopped, or paused on a different playlist, because && binds tighter than ||: paused on
     * the same list leaves the paused session untouched.
     */
    private void refreshPlaylistView() {
        if(this.playlistView != null) {
            if(this.playlistView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.playlist_item);
                this.playlistView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // Without a connected service the pending requests stay set so onServiceConnected can
            // serve them later.
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrackIndex);
                    }

                    this.autoPlayTrackIndex = -1;
                } else {
                    // With no autoplay index and no play-first request there is nothing more to
                    // do, and the early return skips the flag reset below.
                    if(!this.playFirstTrackPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.playFirstTrackPending = false;
            }

        }
    }

    /**
     * Checks the parent named "material" through the shared static helper.
     */
    protected boolean isParentReachable() {
        return materialHelper.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.parents);
    }

    /**
     * For dialog 2 the saved track info fields are pushed into the inflated view; dialog 3 starts
     * the fetch that produces those fields. This runs on every showDialog, so each showing of
     * dialog 3 starts a new fetch and replaces trackInfoTask.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.trackInfoTitle);
                if(titleTextView != null) {
                    String title;
                    // A null or empty title falls back to the unknown-title label so the heading
                    // is never blank.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.label_unknown_title);
                    }

                    titleTextView.setText(title);
                }

                View iconView = this.trackInfoView.findViewById(R.id.descriptionArtistIcon);
                View separatorView = this.trackInfoView.findViewById(R.id.descriptionArtistSeparator);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.descriptionArtist);
                // Each detail row (artist, album, year, stream status, description) has an icon, a
                // separator and a text view, and all three are shown only when the field is
                // non-empty; otherwise all three are set GONE so no empty row or stray divider
                // remains.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(R.id.descriptionAlbumIcon);
                separatorView = this.trackInfoView.findViewById(R.id.descriptionAlbumSeparator);
                textView = (TextView)this.trackInfoView.findViewById(R.id.descriptionAlbum);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(R.id.descriptionYearIcon);
                separatorView = this.trackInfoView.findViewById(R.id.descriptionYearSeparator);
                textView = (TextView)this.trackInfoView.findViewById(R.id.descriptionYear);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(R.id.descriptionShoutCastIcon);
                separatorView = this.trackInfoView.findViewById(R.id.descriptionShoutCastSeparator);
                textView = (TextView)this.trackInfoView.findViewById(R.id.descriptionShoutCast);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                iconView = this.trackInfoView.findViewById(R.id.descriptionTextIcon);
                separatorView = this.trackInfoView.findViewById(R.id.descriptionTextSeparator);
                textView = (TextView)this.trackInfoView.findViewById(R.id.descriptionText);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(iconView != null) {
                        iconView.setVisibility(View.VISIBLE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the newly set description has been laid out; scrolling before layout
                        // would have no height to scroll into.
                        final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.trackInfoScroll);
                        if(scroll != null) {
                            scroll.post(new Runnable() {
                                public final void run() {
                                    scroll.scrollTo(0, Radio234637.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(iconView != null) {
                        iconView.setVisibility(View.GONE);
                    }

                    if(separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // A null item means the fetch target was lost, so the progress dialog is removed and
            // an invalid-track toast shown.
            final AudioItem audioItem = this.trackInfoItem;
            if(audioItem != null) {
                // Streams whose URL differs from lastBadHtml get their status page downloaded; the
                // status callback then records the URL, so the next request for the same stream
                // skips the download and opens the dialog with empty stats.
                if(audioItem.type.isStream()) {
                    if(this.isNewBadHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Downloader.DownloadListener statusCallback = new Downloader.DownloadListener() {
                            public final void onStatus(String result, int status) {
                                // remember the address so the status page is not requested again
                                Radio234637.this.lastBadHtml = audioItem.uri;
                            }

                            public final void onTrackStats(TrackStats stats) {
                                Radio234637.this.showTrackInfoDialog(audioItem, stats);
                            }
                        };
                        Downloader statusLoader = new Downloader(statusCallback);
                        this.trackInfoTask = statusLoader;
                        statusLoader.execute(new String[]{audioItem.uri});
                        return;
                    }

                    this.showTrackInfoDialog(audioItem, TrackStats.empty());
                    return;
                }

                this.trackInfoItem = audioItem;
                // The listener shared by both non-stream paths hands the stats to
                // showTrackInfoDialog, which closes dialog 3 and opens dialog 2.
                TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                    public final void onTrackInfo(TrackStats stats) {
                        Radio234637.this.showTrackInfoDialog(audioItem, stats);
                    }
                };
                // Bundled assets are opened as a file descriptor under the playlist folder: folder
                // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder uses
                // "a.mp3" alone.
                if(audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoCallback);
                    this.trackInfoTask = assetTask;

                    try {
                        String url = audioItem.uri;
                        String folder = this.playlist.folder;
                        String assetPath;
                        if(folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + url;
                        } else {
                            assetPath = url;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                public final void run() {
                                    Radio234637.this.removeDialog(3);
                                    Toast.makeText(Radio234637.this, R.string.err_invalid_track, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other non-stream item is read from its URI by TrackInfoLoader.
                TrackInfoLoader loader = new TrackInfoLoader(infoCallback);
                this.trackInfoTask = loader;
                loader.execute(new String[]{audioItem.uri});
                return;
            }

            if(this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    public final void run() {
                        Radio234637.this.removeDialog(3);
                        Toast.makeText(Radio234637.this, R.string.err_invalid_track, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }

    /**
     * Creates the two managed dialogs on first use; onPrepareDialog fills them each time they are
     * shown.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            this.trackInfoView = inflater.inflate(R.layout.track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.label_track_info).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                // Both the button and a cancel clear showingTrackInfo, so a closed dialog is not
                // reopened after recreation.
                public void onClick(DialogInterface dialogInterface, int which) {
                    Radio234637.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    Radio234637.this.showingTrackInfo = false;
                }
            });
            return builder.create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.info_reading_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the running fetch and clears trackInfoItem, so the fetch is not
            // restarted from saved state; removeDialog throws the instance away so the next show
            // starts afresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if (Radio234637.this.trackInfoTask != null) {
                        Radio234637.this.trackInfoTask.cancel(true);
                        Radio234637.this.trackInfoTask = null;
                        Radio234637.this.trackInfoItem = null;
                        Radio234637.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }


    /**
     * Binds the audio service at most once per start and registers the three local receivers; each
     * registration is guarded by a null reference, and onStop unregisters and nulls all three,
     * which keeps registrations one-to-one across start/stop cycles. The playback UI is refreshed
     * last from whatever service state is already known.
     */
    protected void onStart() {
        super.onStart();
        this.streamingMode = PodcastPreferences.getStreamMode(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // Player type 3 in the start extra is the same value this screen writes into
            // audioService.playerType before each command it sends.
            Intent startIntent = new Intent("com.mivorio.dev241078.app226377.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioServiceConnection, 1);
        }

        if(this.audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts; TRACK_CHANGED is registered but AudioServiceReceiver has no branch for
            // it.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev241078.app226377.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app226377.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            // Receives the playlist manager's outcomes; PLAYLIST_SAVED is registered here but
            // falls through every branch of PlaylistManagerReceiver without effect.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Only a manager-built playlist is touched: the ad helper is reset, then a manager status of
     * EXPANDED triggers a fresh expansion and SAVED triggers a reload with the one-day maximum age
     * (86,400,000 ms).
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdBannerHelper.reset();
            PlaylistStatus status = Radio234637_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }

    }

    /**
     * Tears down in a fixed order: save the playlist unless a save is already running, cancel any
     * cache sync, unbind, unregister the receivers, then drop the cached now-playing and seek bar
     * references so they are looked up again after the next start, and stop the refresh spinner.
     */
    protected void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio234637_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.nowPlayingText = null;
        this.seekBar = null;
        this.stopActionProgress();
    }

    /**
     * Cancels any info fetch so its callback does not post dialog work to a destroyed screen, and
     * drops the item and service references.
     */
    protected void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is shown as an action with its icon when shareActionVisible is set, and
     * removed otherwise. The refresh item is kept only for manager-built playlists and is stored
     * in expandMenuItem so the spinner can attach to it; a spinner requested before the menu
     * existed is started here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_action_share);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.expandMenuItem = menu.findItem(R.id.refresh);
            if(this.progressStartPending) {
                this.updateActionProgress();
            }
        } else {
            this.expandMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are handled return true; the rest, including the shuffle and sequential items,
     * fall through to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
        case R.id.copyright:
            Toast.makeText(this, R.string.help_message, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Refresh saves the scroll position before re-expanding so the list can return to the
            // same place when the new playlist arrives.
            this.saveListState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        // The repeat items need a playlist; without one they are reported unhandled and reach the
        // base class.
        case R.id.repeatAll:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeatModeOff:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.repeatTrack:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            // Share text is built in order: with an active service it is msg_share formatted with
            // the now-playing text, unless that text is empty or equal to the no-track label, plus
            // the stream URI after a space for stream items; with no active service but a current
            // track it is that track's description.
            String theText = "";

            if (this.audioService != null && this.audioService.isActive()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.label_no_track_selected))) {
                    theText = this.getString(R.string.msg_share, new Object[]{nowPlaying});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (theText.length() > 0) {
                        theText = theText + " ";
                    }
                    theText = theText + currentItem.uri;
                }

            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                theText = this.getTrackDescription(this.playlist.getCurrentItem());
            }

            // An empty result falls back to msg_share formatted with the application label of
            // appThemeId, so the share sheet never receives empty text.
            String shareText = theText.length() == 0 ? this.getString(R.string.msg_share, new Object[]{ResourceColors.getLabel(this, this.appThemeId)}) : theText;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;
            break;
        // Both mode items report unhandled after applying the mode, so the base class also
        // processes the selection.
        case R.id.sequentialMode:
            this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffleMode:
            this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.next:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
        }

        if(!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Each menu item's id is the track position and its group picks the action. Group 6 opens
     * track info, groups 1 to 3 request a ringtone assignment, group 4 shares, and groups 11 to 19
     * cover download, cache, playback and deletion. Any known group that breaks out without acting
     * still reaches the final return true, so the event counts as consumed; only unknown groups
     * and an id of -1 reach the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Opening info stores the target item and shows progress dialog 3, whose
            // onPrepareDialog starts the fetch.
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isStream();
                        this.trackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }

            Intent intent;
            AudioItem audioItem;
            switch(groupId) {
                // Groups 1 to 3 each need their menu flag, then the write-settings grant, then the
                // storage permission; the group number becomes the request code, later mapped to a
                // ringtone type.
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSystemSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if(this.cacheMenuEnabled) {
                        if(this.canWriteSystemSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if(this.removeMenuEnabled) {
                        if(this.canWriteSystemSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    break;
                // Sharing one row uses getTrackDescription for that item; an empty description
                // falls back to the app-label message. A missing item or playlist shows a toast
                // instead, and the break then consumes the event.
                case 4:
                    if(this.shareMenuEnabled) {
                        intent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if(shareItem != null) {
                                String theText = this.getTrackDescription(shareItem);
                                if(theText.length() == 0) {
                                    theText = this.getString(R.string.msg_share, new Object[]{ResourceColors.getLabel(this, this.appThemeId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", theText);
                            } else {
                                Toast.makeText(this, R.string.err_invalid_track, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.err_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    // Download-and-play applies only to downloadable non-stream items. A PLAY
                    // intent carrying the index, player type, playlist id, manager prefix,
                    // optional title and a pending playlist-load intent is wrapped in a
                    // PendingIntent and given to the cache service, so playback starts when the
                    // download finishes.
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct; PendingIntent.getService would otherwise reuse a matching
                            // earlier one with its old extras.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev241078.app226377.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_MANAGER_PREFIX", Radio234637_PlaylistManager.getPackagePrefix());
                            if(title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app226377.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio234637_PlaylistManager.createLoadIntent(this, "Radio234637_playlist.json");
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if(pendingIntent != null) {
                                // A bound cache service gets the request directly; otherwise an
                                // equivalent DOWNLOAD intent with the autoplay intent as an extra
                                // starts the service.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.err_download, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Plain download uses the same eligibility test but sets no autoplay, going
                    // direct when the cache service is bound and through a DOWNLOAD intent
                    // otherwise.
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                                return true;
                            }

                            intent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the break
                    // consumes the event silently.
                    if(this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Previous and next act only when the service is playing this playlist and the
                // item is playable; autoplay is switched off first so the service does not chain
                // on by itself.
                case 16:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                // Stopping resets the cached playback progress of the track to 0. When the service
                // plays this list the playback is also stopped; otherwise only the progress is
                // reset, which needs a bound cache service. The adapter redraws only when
                // something changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deleting goes straight to a bound cache service, or else through a DELETE
                    // intent that starts it.
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app226377.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets the mode on both the local and the service playlists, so they agree whichever one is
     * playing, and stores its name under "PLAYLIST_MODE" in the shared app preferences, where
     * getCurrentPlaylistMode reads it back. commit writes synchronously. A null or empty message
     * shows no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.playlistMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores its name under
     * "REPEAT_MODE"; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Negative positions are ignored, so a click that does not resolve to a row never starts
     * playback.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu only for a valid position; each item's id is set to the position so
     * onContextItemSelected can find the track. The open-info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.menu_open_link);
            } else {
                menu.setHeaderTitle(R.string.label_no_track);
            }

            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.menu_set_ringtone);
            }

            if(this.cacheMenuEnabled) {
                menu.add(2, position, 0, R.string.menu_cache_track);
            }

            if(this.removeMenuEnabled) {
                menu.add(3, position, 0, R.string.menu_remove_track);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.menu_share_item);
            }

        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button hands the local playlist to the service and sends PLAY with the current
     * index, or 0 when there is no playlist. The shuffle and clear buttons act on the list while
     * the service plays something else, and become pause and stop while it plays this list.
     */
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            Intent intent;
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.previous) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.next) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.shuffleList) {
                if(!this.isPlayingCurrentPlaylist()) {
                    if(this.playlist != null) {
                        this.playlist.shuffle();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.err_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.clearList) {
                if(!this.isPlayingCurrentPlaylist()) {
                    if(this.playlist != null) {
                        this.playlist.setAddMode(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.err_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(viewId == R.id.playlistMode) {
                Playlist.PlaylistMode mode = this.getCurrentPlaylistMode();
                if(mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.state_shuffle));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.state_sequential));
                }
            } else if(viewId == R.id.repeatMode) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing
                // playlist or mode counted as OFF, so the first press from nothing gives
                // ONE_TRACK.
                Playlist.RepeatMode state = Playlist.RepeatMode.OFF;
                if(this.playlist != null && this.playlist.repeatMode != null) {
                    state = this.playlist.repeatMode;
                }
                switch (state) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.state_repeat_track));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.state_repeat_list));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.state_repeat_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Writes every field onCreate restores, under the same keys. The dialog scroll offset is
     * captured from the live view only while the info dialog is showing; otherwise
     * trackInfoScrollY is not written and onCreate's default of 0 applies.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.trackInfoScroll);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Resolves the mode in order: stored preference, then the local playlist, then the service,
     * then SEQUENTIAL. A stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.PlaylistMode getCurrentPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = this.getAppPreferences();
        if(prefs != null) {
            String storedMode = prefs.getString("PLAYLIST_MODE", null);
            if(storedMode != null) {
                playlistMode = Playlist.PlaylistMode.valueOf(storedMode);
            }
        }

        if(playlistMode == null) {
            if(this.playlist != null) {
                return this.playlist.playlistMode;
            }

            if(this.audioService != null) {
                return this.audioService.getPlaylistMode();
            }

            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Moves the local playlist to the index and takes the row's item from the adapter; nothing is
     * sent unless both the item and the service exist. The PLAY intent also serves as the bind
     * intent when the service is not yet bound; when it is bound the UI is refreshed at once.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if(adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app226377.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Dropping the cached label makes refreshPlaybackUi and setNowPlayingText look it up
            // again and take the new track's text.
            this.nowPlayingText = null;
            if(!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Playlist and repeat modes live in this shared preference file, while list position and
     * player state go to the activity's own preferences through getPreferences.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev241078.app226377.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row as "listIndex", with -1 (no fully visible row, as in an
     * empty list) saved as 0, together with the player state name and current index when a
     * playlist exists.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * The common gate for reacting to service events: a service must exist and its playlist must
     * match the one shown here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager service to load "Radio234637_playlist.json" with the given maximum age; the
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.action.LOAD", null, this, Radio234637_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234637_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as already
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second permission step, after write-settings. The code and index are stored so a prompt
     * result can resume the request. Without the storage grant it either explains first, then
     * requests, or requests at once, in both cases with the request code so
     * onRequestPermissionsResult can map it back. With the grant, request codes 1, 2 and 3 become
     * ringtone types 1, 2 and 4, and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.alert_grant_write_storage_permission), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the -1 button value proceeds to the permission request; -2, any
                        // other value and a cancel all drop the pending request.
                        switch(which) {
                        case -2:
                            Radio234637.this.pendingRequestCode = -1;
                            Radio234637.this.pendingTrackIndex = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Radio234637.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio234637.this.pendingRequestCode);
                            break;
                        default:
                            Radio234637.this.pendingRequestCode = -1;
                            Radio234637.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio234637.this.pendingRequestCode = -1;
                        Radio234637.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            switch (requestCode) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: after the explanation, the accepting button value -1 opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * other values or a cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_rationale), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -2:
                    Radio234637.this.pendingRequestCode = -1;
                    Radio234637.this.pendingTrackIndex = -1;
                    break;
                case -1:
                    Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev241078.app226377"));
                    Radio234637.this.startActivityForResult(settingsIntent, 50);
                    break;
                default:
                    Radio234637.this.pendingRequestCode = -1;
                    Radio234637.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio234637.this.pendingRequestCode = -1;
                Radio234637.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * On return from the settings screen, a granted permission with both pending values set
     * resumes at the storage step. Case 50 has no break, so the base class also receives the
     * result.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(this.canWriteSystemSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A first result of 0 means the storage permission was granted. The pending values are cleared
     * after every result, including codes this screen does not own, so a stale index cannot be
     * reused.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch(requestCode) {
        case 1:
            if(results.length > 0 && results[0] == 0) {
                this.setRingtone(this.pendingTrackIndex, 1);
            }
            break;
        case 2:
            if(results.length > 0 && results[0] == 0) {
                this.setRingtone(this.pendingTrackIndex, 2);
            }
            break;
        case 3:
            if(results.length > 0 && results[0] == 0) {
                this.setRingtone(this.pendingTrackIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage must be "mounted", a playlist must exist, the index must
     * resolve to an item, streams are refused, and type 1 needs telephony. Only then does
     * SetRingtoneService receive the item, its folder and the type.
     */
    private void setRingtone(int index, int type) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem audioItem;
                if(this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }

                if(audioItem != null) {
                    if(audioItem.type.isStream()) {
                        Toast.makeText(this, this.getString(R.string.err_track_restricted, new Object[]{this.getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.err_no_telephony, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.err_invalid_track, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.err_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.ringtone_needs_storage, new Object[]{this.getRingtoneTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps types 1, 2 and 4 to their labels; any other type, 3 included, throws
     * IllegalArgumentException, which is why callers convert request code 3 to type 4 first.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelResId;
        if(type != 4) {
            switch(type) {
                case 1:
                    labelResId = R.string.label_ringtone;
                    break;
                case 2:
                    labelResId = R.string.label_notification;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelResId = R.string.ringtone_kind_alarm;
        }

        return this.getString(labelResId);
    }

    /**
     * Only a telephony manager reporting phone type 0 means no telephony; a missing manager still
     * counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasPhone = false;
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * Gives the manager a seed playlist carrying the path, mode, owner class and repeat OFF
     * through its static setter, then sends EXPAND with the resource array ids and the file name.
     * With SAVE_AFTER_EXPANDING the manager saves the result itself. The spinner starts at once
     * and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio234637_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio234637/radio_playlist_226377_241078_234637";
        expander.buildType = Playlist.PlaylistBuildType.AUTOMATIC;
        expander.playlistMode = this.getCurrentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio234637_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILES_RES_ID", R.array.station_urls);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TITLES_RES_ID", R.array.station_names);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.station_descriptions);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.station_types);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234637_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateActionProgress();
    }

    /**
     * Builds the share text: title "T" with artist "A" and year "Y" gives "T (A, Y)", and title
     * only gives "T". Stream items add their URI after a space. With no title the URI alone is
     * used, and a null item gives an empty string. The result is always wrapped in the msg_share
     * format.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String theText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                theText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    theText = title + " (";
                    if (hasArtist) {
                        theText += artist;
                        if (hasAlbum) {
                            theText += ", " + album;
                        }

                        if (hasYear) {
                            theText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        theText += album;
                        if (hasYear) {
                            theText += ", " + year;
                        }
                    } else if (hasYear) {
                        theText += year;
                    }

                    theText += ")";
                }

                if (audioItem.isStream()) {
                    String prefix = theText;
                    if (theText.length() > 0) {
                        prefix = theText + " ";
                    }

                    theText = prefix + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    theText = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.msg_share, new Object[]{theText});
    }

    /**
     * The playing layout applies only when the service plays this playlist: the play button is
     * hidden and the previous button shown; otherwise the reverse. The next button is not touched.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        if(playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.previousButton == null) {
            this.previousButton = (ImageButton)this.findViewById(R.id.previous);
        }

        if(this.previousButton != null) {
            if(showPause) {
                this.previousButton.setVisibility(View.VISIBLE);
            } else {
                this.previousButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Both buttons share one listener, so the listener tells them apart by the button value passed
     * to onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(17039370, listener).setNegativeButton(17039360, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the task and item at once so a recreation does not restart the fetch, then does the
     * dialog work in a runnable on mainHandler, which was created with the activity on its thread.
     * Non-empty stats add the song title after two line breaks and build a status block from the
     * stream status and listener counts. Empty stats leave the status block blank. Artist, album
     * and year are emptied, so only title, status and description rows can show.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final TrackStats stats) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                public final void run() {
                    Radio234637.this.removeDialog(3);
                    String shoutcastText;
                    // The comparison is by reference, so only the shared TrackStats.empty()
                    // instance counts as empty.
                    if(stats != null && stats != TrackStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            Radio234637.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            Radio234637.this.trackInfoTitle = audioItem.title;
                        }

                        int statusResId;
                        // Any non-zero stream status selects the paused label; only 0 selects
                        // playing.
                        if(stats.streamStatus != 0) {
                            statusResId = R.string.info_paused;
                        } else {
                            statusResId = R.string.info_playing;
                        }

                        shoutcastText = Radio234637.this.getString(statusResId) + lineSeparator + Radio234637.this.getString(R.string.info_volume, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)}) + lineSeparator + Radio234637.this.getString(R.string.info_position, new Object[]{Integer.valueOf(stats.peakListeners)}) + lineSeparator + Radio234637.this.getString(R.string.info_duration, new Object[]{Integer.valueOf(stats.maxListeners)}) + lineSeparator + Radio234637.this.getString(R.string.info_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
                    } else {
                        Radio234637.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    Radio234637.this.trackInfoShoutcast = shoutcastText;
                    Radio234637.this.trackInfoArtist = "";
                    Radio234637.this.trackInfoAlbum = "";
                    Radio234637.this.trackInfoYear = "";
                    Radio234637.this.trackInfoDescription = audioItem.description;
                    Radio234637.this.trackInfoScrollY = 0;
                    Radio234637.this.showingTrackInfo = true;
                    Radio234637.this.showDialog(2);
                    Radio234637.this.isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * True for a non-null URL that differs from the last one recorded, so each distinct stream URL
     * triggers at most one status download in a row.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The playlist reaches the manager through its static holder, which must be set before SAVE is
     * sent for "Radio234637_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.action.SAVE", null, this, Radio234637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.FILENAME", "Radio234637_playlist.json");
        Radio234637_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A service playlist that is a
        // different list makes the method return before handing over.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the instances differ the service's current index is carried over. If that
                // index is -1 or no longer points at the playing item, the playing item is looked
                // up in the new list by item, then by URI: a current item whose URI sits at
                // position 4 of the new list moves the index to 4. An index that is still invalid
                // leaves the new list's index unchanged.
                if(servicePlaylist != newPlaylist) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied even when the instances are identical, so the list
                // reflects the service; with no service playlist at all the handover below still
                // happens.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * With no refresh menu item yet the request is parked in progressStartPending, and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void updateActionProgress() {
        boolean pending;
        if(this.expandMenuItem != null) {
            MenuItemProgress.start(this.expandMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressStartPending = pending;
    }

    /**
     * Clears the parked request as well, so a menu built later does not start a spinner that has
     * already ended.
     */
    private void stopActionProgress() {
        if(this.expandMenuItem != null) {
            MenuItemProgress.stop(this.expandMenuItem);
        }

        this.progressStartPending = false;
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state and compared with
     * the no-track label by the Stopped and text-changed handlers.
     */
    private void setNowPlayingText(String nowPlaying) {
        this.statusText = nowPlaying;
        if(this.nowPlayingText == null) {
            this.nowPlayingText = (TextView)this.findViewById(R.id.nowPlaying);
        }

        if(this.nowPlayingText != null) {
            this.nowPlayingText.setText(nowPlaying);
        }

    }

    private void setTimeText(String timeString) {
        if(this.timeText == null) {
            this.timeText = (TextView)this.findViewById(R.id.time);
        }

        if(this.timeText != null) {
            this.timeText.setText(timeString);
        }

    }

    /**
     * Works only while the service plays this playlist. An active service sets the time label and
     * starts the once-a-second progress loop when playing; an inactive one shows 0:00. The
     * now-playing text is refreshed only when the label reference was dropped, as after onStop or
     * playTrack.
     */
    private void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.nowPlayingText == null) {
                    this.setNowPlayingText(this.audioService.getNowPlayingText());
                }

                String text;
                int position = this.audioService.getPosition();
                if(position != -1) {
                    text = TimeFormatter.format(position);
                } else {
                    text = "0:00";
                }

                this.setTimeText(text);
                if(this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Reconciles cache records for the shown playlist with the files on disk and with the
     * service's playback state, off the UI thread. The activity field must be assigned before
     * execute, because doInBackground dereferences it throughout. Cancellation is checked before
     * every item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio234637 activity;

        final protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked and the result
            // is false.
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheReadable = ConnectivityHelper.isWifi();
                boolean canDownload = ConnectivityHelper.canDownload();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // Outside this playlist AudioItem.empty() stands in, so no row matches as the
                    // active item.
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isActive = audioItem.isSameAs(playingItem);
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                boolean exists;
                                // A record marked downloaded whose file cannot be confirmed is
                                // unmarked. A record in state DOWNLOADED but unmarked is marked
                                // when the file exists and reset to NONE when it does not.
                                // Confirming a file needs cacheReadable, a non-empty file name and
                                // an existing file at the service path.
                                if (cacheItem.downloaded) {
                                    exists = cacheReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        this.activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = cacheReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued records start downloading only when ConnectivityHelper
                                // allows it and the item is a downloadable non-stream track; a
                                // record still marked PLAYING or STREAMING for anything but the
                                // active item is set to STOPPED.
                                if (canDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isActive)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The active item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise,
                            // the continue skipping the change flag.
                            if (samePlaylist && isActive) {
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service connected only the file checks run. An already marked record
                    // with its file present is skipped, as is any unmarked record not in state
                    // DOWNLOADED; every other tracked record counts as changed.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                boolean exists;
                                if (cacheItem.downloaded) {
                                    exists = cacheReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    exists = cacheReadable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        this.activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        final protected void onCancelled() {
        }

        /**
         * The adapter redraws only for a run that was not cancelled and reported a change.
         */
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the manager's results to the screen. Whether to hand the playlist to the service is
     * decided before the local playlist is replaced, by comparing the service's list with the old
     * one; a service with no playlist also qualifies.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = false;
            if("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if(Radio234637.this.audioService != null && (Radio234637.this.audioService.getPlaylist() == null || Radio234637.this.audioService.getPlaylist().isSameAs(Radio234637.this.playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode mode = Radio234637.this.getCurrentPlaylistMode();
                // The manager's static playlist is adopted with repeat reset to OFF and the saved
                // mode. It is reconciled with the service, shown, and saved back. A null result
                // leaves the screen unchanged.
                Playlist loadedPlaylist = Radio234637_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio234637.this.playlist = loadedPlaylist;
                    Radio234637.this.playlist.repeatMode = repeatMode;
                    Radio234637.this.playlist.playlistMode = mode;
                    Radio234637.this.syncServicePlaylist(Radio234637.this.playlist);
                    Radio234637.this.refreshPlaylistView();
                    Radio234637.this.savePlaylist();
                    if(attachToService) {
                        Radio234637.this.audioService.setPlaylist(Radio234637.this.playlist);
                        Radio234637.this.audioService.playerType = 3;
                    }

                    Radio234637.this.refreshPlaybackUi();
                    // A paused session on this list restarts the blinking timer after the reload.
                    if(Radio234637.this.audioService != null && Radio234637.this.isPlayingCurrentPlaylist()
                            && Radio234637.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Radio234637.this.blinker != null) {
                            Radio234637.this.blinker.start();
                        }
                    }
                }
                return;
            }

            // A failed load falls back to building the playlist from the resource arrays again.
            if("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio234637.this.expandPlaylist();
                return;
            }

            // Expansion is handled like a load without the extra save, since the expand request
            // already asked the manager to save; the spinner stops even when no playlist came
            // back.
            if("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio234637.this.audioService != null && (Radio234637.this.audioService.getPlaylist() == null || Radio234637.this.audioService.getPlaylist().isSameAs(Radio234637.this.playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistMode mode = Radio234637.this.getCurrentPlaylistMode();
                Playlist expandedPlaylist = Radio234637_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio234637.this.playlist = expandedPlaylist;
                    Radio234637.this.playlist.repeatMode = repeatMode;
                    Radio234637.this.playlist.playlistMode = mode;
                    Radio234637.this.syncServicePlaylist(Radio234637.this.playlist);
                    Radio234637.this.refreshPlaylistView();
                    if(attachToService) {
                        Radio234637.this.audioService.setPlaylist(Radio234637.this.playlist);
                        Radio234637.this.audioService.playerType = 3;
                    }
                }

                Radio234637.this.stopActionProgress();
                return;
            }

            // Only an expansion error stops the spinner; save and load errors are ignored. A
            // status string that names no PlaylistStatus constant makes valueOf throw.
            if("com.mivorio.dev241078.app226377.Radio234637.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app226377.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio234637.this.stopActionProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev241078.app226377.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else {
                "com.mivorio.dev241078.app226377.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so events for another
     * screen's list never touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio234637.this.isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra is parsed with PlaybackState.valueOf, so it must hold a constant's
            // exact name. After the UI changes for that state, every state change ends with a full
            // adapter redraw so row highlighting follows the service.
            if("com.mivorio.dev241078.app226377.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app226377.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the playing buttons and the new now-playing text, stops the
                    // blinking with the timer forced visible, and resets seek bar and timer to
                    // zero.
                    case Preparing:
                        if (Radio234637.this.audioService != null) {
                            Radio234637.this.setNowPlayingText(Radio234637.this.audioService.getNowPlayingText());
                        }

                        Radio234637.this.updatePlayButtons(true);
                        if (Radio234637.this.blinker != null && Radio234637.this.timeText != null) {
                            Radio234637.this.blinker.stop();
                            Radio234637.this.timeText.setVisibility(View.VISIBLE);
                        }

                        if (Radio234637.this.seekBar != null) {
                            Radio234637.this.seekBar.setProgress(0);
                        }

                        Radio234637.this.setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and timer, shows the play button, ends blinking
                    // and blanks the status line unless it already shows the no-track label.
                    case Stopped:
                        if (Radio234637.this.seekBar == null) {
                            Radio234637.this.seekBar = (SeekBar)Radio234637.this.findViewById(R.id.seekBar);
                        }

                        if (Radio234637.this.seekBar != null) {
                            Radio234637.this.seekBar.setProgress(0);
                        }

                        Radio234637.this.setTimeText("0:00");
                        Radio234637.this.updatePlayButtons(false);
                        if (Radio234637.this.blinker != null && Radio234637.this.timeText != null) {
                            Radio234637.this.blinker.stop();
                            Radio234637.this.timeText.setVisibility(View.VISIBLE);
                        }

                        if (Radio234637.this.statusText != null && !Radio234637.this.statusText.equals(Radio234637.this.getString(R.string.label_no_track_selected))) {
                            Radio234637.this.setNowPlayingText("");
                        }
                        break;
                    // Playing goes through refreshPlaybackUi, which restarts the once-a-second
                    // progress loop that stopped itself when playback paused.
                    case Playing:
                        Radio234637.this.refreshPlaybackUi();
                        Radio234637.this.updatePlayButtons(true);
                        if (Radio234637.this.blinker != null && Radio234637.this.timeText != null) {
                            Radio234637.this.blinker.stop();
                            Radio234637.this.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio234637.this.updatePlayButtons(false);
                        if (Radio234637.this.blinker != null) {
                            Radio234637.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio234637.this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates default to 0 when the extra is missing; without a seek bar only the
            // time label changes.
            if("com.mivorio.dev241078.app226377.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio234637.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234637.this.seekBar.setProgress(position);
                    Radio234637.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app226377.extra.SEEK_POSITION", 0);
                    Radio234637.this.setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // A null or empty text becomes the no-track label. A non-empty text arriving while the
            // service is stopped is blanked, unless the label already shows the no-track text, so
            // a stopped player shows no stale title.
            if("com.mivorio.dev241078.app226377.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio234637.this.audioService != null && Radio234637.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio234637.this.statusText != null && !Radio234637.this.statusText.equals(Radio234637.this.getString(R.string.label_no_track_selected))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio234637.this.getString(R.string.label_no_track_selected);
                }

                Radio234637.this.setNowPlayingText(nowPlaying);
                return;
            }

            // The service's error message replaces the now-playing text; a missing message leaves
            // the text unchanged.
            if("com.mivorio.dev241078.app226377.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio234637.this.setNowPlayingText(errorMessage);
                }
            }

        }
    }
}
