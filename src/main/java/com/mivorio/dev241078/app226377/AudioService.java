/*
 * Plays one playlist at a time through a single MediaPlayer, as both a bound and a started
 * service. Commands come as start intents from screens and from the notification's buttons.
 * handlePlay can switch to a playlist the managers already reported through onPlaylistLoaded, or
 * it can send a load intent and wait for that callback. Every state change goes through setState,
 * which mirrors the state into the playlist, broadcasts it, restarts the position ticker and
 * rebuilds the notification. The static methods reach the live instance through running and post
 * their work to its handler.
 */
package com.mivorio.dev241078.app226377;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;
import unnamed.ServiceBinder;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it, hand it their playlist and drive
 * it with the action intents it names (getPlayAction()...); it reports back with local broadcasts
 * and shows a notification with its controls while a track is on.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player; Preparing lasts from prepareAsync until onPrepared; Paused keeps
     * the player so it can resume.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev241078.app226377.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** Playlists the managers loaded, by id, for PLAY intents that name a playlist by its id. */
    private static final Map<String, Playlist> loadedPlaylists = Collections.synchronizedMap(new HashMap<String, Playlist>());
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to this instance.
     */
    private static AudioService running;

    /** Which kind of screen drives the player; carried in the STATE_CHANGED broadcast. */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A PLAY for a playlist not loaded yet waits for it while this is set. */
    private boolean autoPlay;
    /**
     * pendingPlaylistId and pendingIndex describe the PLAY that is waiting while autoPlay is set;
     * pendingIndex may be -1.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcaster;
    /**
     * Tied to the looper of the thread that creates the service, so posted work and the ticker run
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while Playing; any other state ends the chain, and
            // setState starts a new one.
            if (state == PlaybackState.Playing) {
                Intent intent = broadcastIntent("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called by the playlist managers with each playlist they load. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Recorded even when no service is running, so a later PLAY that names this id finds it in
        // handlePlay.
        loadedPlaylists.put(playlist.id, playlist);
        final AudioService service = running;
        if (service != null) {
            // The check runs on the service's handler, in order with its other work there; a
            // pendingIndex of -1 becomes 0, the first track.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoPlay && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoPlay = false;
                        service.playlist = playlist;
                        service.play(Math.max(service.pendingIndex, 0));
                    }
                }
            });
        }
    }

    /** Called by the playlist managers when a playlist was expanded: its loaded copy is outdated. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Dropping the copy makes the next PLAY for this id send its load intent again instead of
        // using the old list.
        loadedPlaylists.remove(playlist.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Removes the pending ticker and any posted onPlaylistLoaded work, so none of it runs
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            // The player type from earlier intents is kept unless this intent carries one.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            String action = intent.getAction();
            if (action.equals(getPlayAction())) {
                handlePlay(intent);
            } else if (action.equals(getPauseAction())) {
                // Only a Playing player is paused; a player still Preparing has not started, so a
                // PAUSE then does nothing.
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (action.equals(getStopAction())) {
                stopPlayback();
            } else if (action.equals(getNextAction())) {
                // A negative index from nextIndex or previousIndex stops playback instead.
                playOrStop(nextIndex());
            } else if (action.equals(getPreviousAction())) {
                playOrStop(previousIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        // The notification's buttons use these same actions through actionIntent, so a screen and
        // the notification reach the same branch in onStartCommand.
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The playlist takes the current state at once instead of waiting for the next setState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the current track (the screens format it with TimeFormatter), or -1 when no track is playing or paused. */
    public int getPosition() {
        // While Preparing the position is also reported as -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is on: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** The track on is a live stream. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isActive() && item != null && item.isStream();
    }

    public void stopPlayback() {
        // The player is released first, so the STATE_CHANGED listeners and the notification see no
        // player left.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * TRACK_INDEX -1 (or none) plays the current track, resuming it when paused. A PLAYLIST_ID
     * that is not the service's playlist takes a playlist the manager loaded, or sends the
     * PLAYLIST_LOAD_INTENT and plays when onPlaylistLoaded brings it.
     */
    private void handlePlay(Intent intent) {
        // Example: a PLAY with no extras while paused resumes; with TRACK_INDEX 3 it starts track
        // 3 even when paused on another track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A switch is considered only for an id other than that of the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylists.get(playlistId);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loaded == null && loadIntent != null) {
                // The id and index are stored before send() so that onPlaylistLoaded can find
                // them.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load could not be sent, so nothing is waiting any more.
                    autoPlay = false;
                    broadcastError(e.toString());
                }
                return;
            }
            if (loaded != null) {
                // A paused player belongs to the old list; without stopping it, the resume branch
                // below could restart the old track under the new playlist.
                if (state == PlaybackState.Paused && !loaded.isSameAs(playlist)) {
                    stopPlayback();
                }
                setPlaylist(loaded);
            }
        }
        // With neither a loaded copy nor a load intent, the request goes on with the current
        // playlist, if there is one.
        if (playlist == null) {
            return;
        }
        // Resumes only when paused on the requested track; otherwise the track is started afresh,
        // which defaults to the current one or, when none is current (-1), the first.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        // isPlayable decides which indexes may start; any other index leaves the current playback
        // as it is.
        if (playlist == null || !playlist.isPlayable(index)) {
            return;
        }
        // The old player is released before the index moves, so at most one MediaPlayer exists at
        // a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // An empty or missing title shows the URI instead.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        Intent trackChanged = broadcastIntent("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(trackChanged);
        // Each track gets a fresh player, and the service receives its prepared, completion and
        // error callbacks.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder when it has one: folder music
                // and uri a.mp3 open music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            // Preparing is broadcast before prepareAsync; onPrepared later starts the player and
            // moves to Playing.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any setup failure leaves no player, the Stopped state, and an ERROR broadcast
            // carrying the message or, when there is none, the exception text.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void playOrStop(int index) {
        if (index >= 0) {
            play(index);
        } else {
            stopPlayback();
        }
    }

    /** Shuffle picks another track at random; in order, the end wraps only on repeat all. */
    private int nextIndex() {
        if (playlist == null || playlist.size() == 0) {
            // -1 means there is nothing to play next, which playOrStop turns into a stop.
            return -1;
        }
        if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
            // In shuffle mode the repeat mode plays no part.
            return playlist.randomIndex();
        }
        // Example with 3 tracks: current 1 gives 2; current 2 gives 3, which is not below 3, so
        // the result is 0 on ALL_TRACKS and -1 otherwise. No current track (-1) gives 0.
        int next = playlist.getCurrentIndex() + 1;
        if (next < playlist.size()) {
            return next;
        }
        return playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    private int previousIndex() {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        // Example: current 0 gives -1, so the result is the last track (size - 1) on ALL_TRACKS
        // and track 0 again otherwise.
        int previous = playlist.getCurrentIndex() - 1;
        if (previous >= 0) {
            return previous;
        }
        return playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? playlist.size() - 1 : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** End of track: repeat one plays it again; a MANUAL list stops; otherwise order and repeat decide. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Replaying the same index also builds a new player.
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.addMode == Playlist.PlaylistAddMode.MANUAL) {
            stopPlayback();
        } else {
            playOrStop(nextIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError("Playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // getPosition checks this field for null to tell that no player exists.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The playlist mirrors the state before listeners hear of it, the ticker is reset for the
        // new state, and the notification is rebuilt last.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        // Any earlier ticker is dropped so only one chain runs; the first tick comes one second
        // after Playing starts.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionTicker, 1000L);
        }
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        // Null is stored as an empty string, so getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String name) {
        // Actions look like PREFIX + broadcast.STATE_CHANGED, and receivers filter on them with
        // the default category.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** In the foreground while a track prepares or plays; a paused track keeps its notification. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels are needed from API 26; this one is created only when it is missing.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Playback",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is not ongoing while paused, so the user can swipe it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // Tapping the notification opens the activity class the playlist names, with
            // fromNotification set.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingFlags()));
        }
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, "Play", actionIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, "Pause", actionIntent(getPauseAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, "Next", actionIntent(getNextAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", actionIntent(getStopAction()));
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            // false leaves the foreground without removing the notification; notify then rewrites
            // it under the same id with the Play button.
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            // startForeground with the same id also updates a notification that is already shown.
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent actionIntent(String action) {
        // Each action's hash is its request code, so the Play, Pause, Next and Stop PendingIntents
        // stay distinct.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                pendingFlags());
    }

    private static int pendingFlags() {
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent; FLAG_IMMUTABLE is added only
        // from API 23, where it exists.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
