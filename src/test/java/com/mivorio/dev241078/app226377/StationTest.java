package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Station Radio234595 as a user drives it: rows, the player bar and the menu, with AudioService behind them; and the bars of other stations. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private static final String[] TITLES = {"Morning Show", "Afternoon Mix", "Night Jazz"};
    private Host host;
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = host.open("Radio234595");
        activity = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Job 1: the screen shows the station's name, its playlist rows from the arrays, and the player bar. */
    @Test
    public void opensWithTitleRowsAndPlayerBar() {
        assertEquals("Radio 234595", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], text(row(i), android.R.id.text1));
        }
        assertEquals("Quiet jazz for late hours", text(row(2), android.R.id.text2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_play).getVisibility());
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.player_time));
    }

    /** Job 2: a tapped row plays through the service; the bar shows its title and running time; a notification is up. */
    @Test
    public void tappedRowPlaysWithTitleTimeAndNotification() throws Exception {
        tap(1);
        AudioService audio = audio();
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        ShadowMediaPlayer player = shadowOf(player(audio));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/234595/track2.wav"), player.getDataSource());
        run(Duration.ofMillis(2100));
        View bar = activity.findViewById(R.id.player_stub);
        assertEquals(TITLES[1], text(bar, R.id.player_status));
        assertEquals("0:02", text(bar, R.id.player_time));
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(TITLES[1], shadowOf(notification).getContentTitle().toString());
    }

    /** Job 3: the bar's pause, play, next, previous and stop drive the service. */
    @Test
    public void barButtonsDriveTheService() throws Exception {
        tap(0);
        AudioService audio = audio();
        click(R.id.player_shuffle);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_play).getVisibility());
        click(R.id.player_play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.player_skip);
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        click(R.id.player_next);
        assertTrue(audio.isPlaying());
        assertEquals(TITLES[0], audio.getCurrentItem().title);
        click(R.id.player_stop);
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(audio).isForegroundStopped());
        assertEquals("", text(activity.findViewById(R.id.player_stub), R.id.player_status));
    }

    /** A PLAY for another loaded playlist, while this one is paused, plays that playlist's track. */
    @Test
    public void playForAnotherPlaylistWhilePausedPlaysItsTrack() throws Exception {
        tap(1);
        AudioService audio = audio();
        click(R.id.player_shuffle);
        assertTrue(audio.isPaused());
        Playlist other = new Playlist.PlaylistExpander("other", null)
                .expand(new String[]{"http://127.0.0.1:8000/other.wav"}, new String[]{"Other"}, new String[0], new String[0]).build();
        AudioService.onPlaylistLoaded(other);
        Intent play = new Intent(audio.getPlayAction(), null, activity, AudioService.class);
        play.putExtra(Host.P + "extra.PLAYLIST_ID", "other");
        activity.startService(play);
        host.settle();
        assertTrue(audio.isPlaying());
        assertEquals("Other", audio.getCurrentItem().title);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/other.wav"), shadowOf(player(audio)).getDataSource());
    }

    /** Job 4: order and repeat from the menu are stored and decide what plays at the end of a track. */
    @Test
    public void orderAndRepeatFromMenuDecideTheNextTrack() throws Exception {
        AudioService audio = audio();
        assertEquals(1, afterEnd(R.id.action_shuffle_sequential, "PLAYLIST_MODE", "SEQUENTIAL", 0));
        assertTrue(audio.isPlaying());
        assertEquals(-1, afterEnd(R.id.action_repeat_off, "REPEAT_MODE", "OFF", 2));
        assertTrue(audio.isStopped());
        assertEquals(0, afterEnd(R.id.action_repeat_all, "REPEAT_MODE", "ALL_TRACKS", 2));
        assertEquals(1, afterEnd(R.id.action_repeat_one, "REPEAT_MODE", "ONE_TRACK", 1));
        assertTrue(audio.isPlaying());
        assertTrue(player(audio).getCurrentPosition() < 1000);
        activityMenu(R.id.action_repeat_off);
        int next = afterEnd(R.id.action_shuffle, "PLAYLIST_MODE", "SHUFFLE", 2);
        assertTrue(audio.isPlaying());
        assertNotEquals(2, next);
    }

    /** The bar's repeat button steps off, one track, all tracks, off; its order button turns shuffle on and off. */
    @Test
    public void barRepeatAndOrderButtonsStepThroughTheModes() throws Exception {
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            click(R.id.player_repeat);
            assertEquals(mode, stored("REPEAT_MODE"));
        }
        click(R.id.player_order);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        click(R.id.player_order);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    /** Radio234640's bar: repeat steps one track, all tracks, off; order turns shuffle on and off; the service follows both. */
    @Test
    public void stationPlayerBarRepeatAndOrderButtonsStepThroughTheModes() throws Exception {
        open("Radio234640");
        tap(0);
        for (String mode : new String[] {"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            click(R.id.repeatModeButton);
            assertEquals(mode, stored("REPEAT_MODE"));
            assertEquals(mode, audio().getPlaylist().repeatMode.name());
        }
        for (String mode : new String[] {"SHUFFLE", "SEQUENTIAL"}) {
            click(R.id.shuffleModeButton);
            assertEquals(mode, stored("PLAYLIST_MODE"));
            assertEquals(mode, audio().getPlaylistMode().name());
        }
    }

    /** On the bars with next and previous track buttons, next moves the playing track on and previous back. */
    @Test
    public void barNextAndPreviousMoveThePlayingTrack() throws Exception {
        for (String station : new String[] {"Radio234615", "Radio234618", "Radio234640", "Radio234644"}) {
            open(station);
            tap(0);
            click(R.id.next_button);
            assertTrue(station, audio().isPlaying());
            assertEquals(station, 1, audio().getPlaylist().getCurrentIndex());
            click(R.id.previous_button);
            assertEquals(station, 0, audio().getPlaylist().getCurrentIndex());
        }
    }

    /** A refresh from the menu while a track plays keeps that track current, so next plays the one after it. */
    @Test
    public void refreshWhilePlayingKeepsTheTrackForNext() throws Exception {
        for (String station : new String[] {"Radio234640", "Radio234644"}) {
            open(station);
            tap(1);
            activityMenu(R.id.menu_item_refresh);
            assertEquals(station, 1, audio().getPlaylist().getCurrentIndex());
            click(R.id.next_button);
            assertEquals(station, 2, audio().getPlaylist().getCurrentIndex());
        }
    }

    /** Job 10: recreation keeps the status text, the list position and the playback. */
    @Test
    @Config(qualifiers = "h320dp")
    public void recreationKeepsStatusListPositionAndPlayback() throws Exception {
        tap(1);
        AudioService audio = audio();
        MediaPlayer player = player(audio);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(2);
        host.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.recreate();
        activity = controller.get();
        host.settle();
        assertEquals(TITLES[1], text(activity.findViewById(R.id.player_stub), R.id.player_status));
        list = activity.findViewById(R.id.recycler_view);
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(audio.isPlaying());
        assertEquals(player, player(audio));
        assertEquals(View.GONE, activity.findViewById(R.id.player_play).getVisibility());
        run(Duration.ofMillis(1100));
        assertEquals("0:01", text(activity.findViewById(R.id.player_stub), R.id.player_time));
    }

    /** Picks the menu item, checks what it stored, plays row `from` and lets it end: the index playing then, or -1. */
    private int afterEnd(int item, String key, String value, int from) throws Exception {
        activityMenu(item);
        assertEquals(value, stored(key));
        tap(from);
        run(Duration.ofMillis(3050));
        AudioService audio = audio();
        return audio.isActive() ? audio.getPlaylist().getCurrentIndex() : -1;
    }

    private String stored(String key) {
        return activity.getSharedPreferences(Host.P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private void activityMenu(int item) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        host.settle();
    }

    private AudioService audio() {
        return (AudioService) host.running.get(AudioService.class.getName()).get();
    }

    private static MediaPlayer player(AudioService audio) {
        return ReflectionHelpers.getField(audio, "player");
    }

    /** Closes the station open now and opens another from its launcher entry. */
    private void open(String station) throws Exception {
        host.close();
        host = new Host();
        controller = host.open(station);
        activity = controller.get();
    }

    private View row(int position) {
        RecyclerView list = EveryStationTest.list(activity.getWindow().getDecorView());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) throws Exception {
        assertTrue(row(position).performClick());
        host.settle();
    }

    private void click(int id) throws Exception {
        View button = activity.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.performClick());
        host.settle();
    }

    /** Lets the clock run on, then lets the services and the screen catch up. */
    private void run(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        host.settle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
