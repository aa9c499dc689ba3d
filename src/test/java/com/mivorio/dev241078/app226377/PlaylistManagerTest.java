/*
 * Robolectric tests that drive two stations' playlist managers, either by opening a station screen
 * through host or by delivering intents straight to the manager, and then check the order of the
 * broadcasts they send and the file they leave behind. A receiver set up before each test records
 * every broadcast in heard as its action suffix, followed by the STATUS extra when one is present.
 * Each test compares heard.toString() with the sequence it expects. The saved JSON file in the
 * app's files directory is what carries state from one start to the next.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import android.support.v4.content.LocalBroadcastManager;

/** Radio234595's playlist manager: load, expand, save and cancel, from the screen and by intent; Radio234622's expands a loaded list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev241078.app226377.Radio234595.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev241078.app226377.PlaylistManager.extra.";
    /**
     * Name of the file the Radio234595 manager loads and saves; the tests also write their own
     * fixtures under this name.
     */
    private static final String FILE = "Radio234595_playlist.json";

    private Host host;
    private File file;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        file = new File(host.app.getFilesDir(), FILE);
        // Clears the manager's static current playlist so that each test starts with no list held.
        Radio234595_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        // An IntentFilter with no categories matches only intents that carry none, so adding the
        // default one lets broadcasts that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The extra 10 characters skip "broadcast.", so a PLAYLIST_NOT_LOADED broadcast
                // with STATUS NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsRefreshExpandsAgain() throws Exception {
        ActivityController<Activity> screen = host.open("Radio234595");
        // On a first start there is no file, so the manager builds the list from the station's
        // arrays and then saves it.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(3, rows(screen.get()));
        assertTrue(file.exists());
        screen.pause().stop().destroy();
        // Lets the destroy finish before the screen is opened again on the saved file.
        host.settle();

        heard.clear();
        screen = host.open("Radio234595");
        // The load and the save that follows it may finish after open returns, so the test waits
        // for the save before checking.
        host.await(() -> heard.contains("PLAYLIST_SAVED"));
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(3, rows(screen.get()));

        heard.clear();
        Menu menu = ((Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        assertTrue(menu.performIdentifierAction(R.id.action_refresh, 0));
        // The refresh item shows a spinner as its action view while the expand runs, and removes
        // it once the save is done.
        assertNotNull("spinner", refresh.getActionView());
        host.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertNull("spinner stopped", refresh.getActionView());
        assertEquals(3, rows(screen.get()));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        Playlist old = new Playlist.PlaylistExpander("old", null)
                .expand(new String[]{"http://127.0.0.1:8000/old.wav"}, new String[0], new String[0], new String[0]).build();
        // Backdates the build time by 25 hours; the test expects the manager to report this file
        // as STALE.
        old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        new Playlist.PlaylistLoader(old).save(host.app, FILE);

        ActivityController<Activity> screen = host.open("Radio234595");
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(3, rows(screen.get()));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(host.app, FILE);
        // The stale one-track file has been overwritten with the three tracks from the arrays.
        assertEquals(3, saved.createPlaylist(host.app).size());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // A pipe with no writer holds the load in its open() until the test lets it go.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Radio234595_PlaylistManager.setCurrentPlaylist(new Playlist());
        host.deliver(Radio234595_PlaylistManager.createLoadIntent(host.app, FILE));
        host.deliver(new Intent(PREFIX + "action.EXPAND", null, host.app, Radio234595_PlaylistManager.class));
        // Waits until the manager reports itself busy, which means the load is blocked opening the
        // pipe, before it sends CANCEL.
        host.await(() -> Radio234595_PlaylistManager.isLoadingOrExpanding(host.app));
        host.deliver(new Intent(PREFIX + "action.CANCEL", null, host.app, Radio234595_PlaylistManager.class));
        // Opening the pipe for writing and then closing it releases the blocked open with no data,
        // after the cancel has been set.
        new FileOutputStream(file).close();
        host.settle();
        // The EXPAND queued behind the load finds the manager cancelled, and reports only that.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.toString());
    }

    @Test
    public void corruptFileAndMissingNameReportErrorLoading() throws Exception {
        // Truncated JSON makes the loader fail, so the load reports ERROR_LOADING; a null file
        // name is reported through ERROR instead.
        Files.write(file.toPath(), "{\"timestamp\": 1, \"items\": [".getBytes(StandardCharsets.UTF_8));
        host.deliver(Radio234595_PlaylistManager.createLoadIntent(host.app, FILE));
        host.settle();
        host.deliver(Radio234595_PlaylistManager.createLoadIntent(host.app, null));
        host.settle();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR ERROR_LOADING]", heard.toString());
    }

    @Test
    public void expandingALoadedPlaylistKeepsItsTracks() throws Exception {
        // A one-track list saved under the station's own id, so that the load intent below can
        // pick it up.
        Playlist saved = new Playlist.PlaylistExpander("Radio234622", null)
                .expand(new String[]{"http://127.0.0.1:8000/old.wav"}, new String[0], new String[0], new String[0]).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Radio234622_playlist.json");
        host.deliver(Radio234622_PlaylistManager.buildLoadIntent(host.app, "Radio234622_playlist.json"));
        host.settle();
        Intent expand = new Intent("com.mivorio.dev241078.app226377.Radio234622.PlaylistManager.action.EXPAND", null,
                host.app, Radio234622_PlaylistManager.class);
        // Titles come from the artists array and descriptions from the albums array.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.pl_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.pl_artists)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.pl_albums).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.pl_tracks);
        host.deliver(expand);
        host.settle();
        Playlist expanded = Radio234622_PlaylistManager.getCurrentPlaylist();
        // Expanding keeps the loaded track at index 0 and adds the tracks from the arrays after
        // it.
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1:8000/old.wav", expanded.getUri(0));
        assertEquals("http://127.0.0.1:8000/234622/track1.wav", expanded.getUri(1));
    }

    private static int rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Before the list has an adapter there are no rows, so this counts 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }
}
