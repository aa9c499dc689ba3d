/*
 * Each test runs AudioCacheService under Robolectric against a local HTTP server and records the
 * local broadcasts it sends. deliver plays the system's part: it keeps one controller per service
 * class, drives onStartCommand, and tears an instance down when it stops itself. await alternates
 * between idling the main looper and starting any services the code asked for, until a condition
 * holds. Results are checked through broadcasts, the bound service's state and the files on disk.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import unnamed.CacheCallbackTask;
import unnamed.ServiceBinder;

/** The cache's jobs, sent to AudioCacheService by intent and binder as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev241078.app226377.";
    /**
     * 3000 bytes, sent as 1000 and then 2000, so a test can hold a download halfway.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, as Android keeps one instance of a started service.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts the requests the server has answered, to show when a download was skipped.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because server threads read it while tests replace it. A count of 0 lets bodies
     * through at once; a test sets a latch of 1 to hold them.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private HttpServer server;
    private String base;
    /**
     * Raised on each delivery, so every start command gets a new id, as Android gives.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The stand-in stream server: .html answers as text/html, anything else as audio; the
        // second half of a body waits for the gate.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so the client sees an ordinary fixed-length
            // body that stalls after 1000 bytes.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                // Waits at most 10 seconds, so a test that never opens the gate still finishes.
                gate.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        // Port 0 above lets the system choose a free port, and base uses the one it took.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Covers the service's result broadcasts plus the downloader's and the saver's; receiver
        // records them all in arrival order.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers must go with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroys whatever is still running, so no service carries over into the next test.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Releases any handler still waiting before the server stops.
        gate.countDown();
        server.stop(0);
    }

    /** Runs a started service as Android would: declared in the manifest, one instance per class. */
    private void deliver(Intent intent) throws Exception {
        // Fails when the manifest declares no service that matches the intent.
        assertNotNull("not in the manifest: " + intent, app.getPackageManager().resolveService(intent, 0));
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // create runs once per instance; later intents to the same class reuse it.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            running.put(name, controller);
        }
        // startCommand hands the intent to onStartCommand with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // stopSelf() without an id (a cancel) ends the instance; IntentService's stopSelf(id) does not here.
        if (shadowOf(controller.get()).isStoppedBySelf() && shadowOf(controller.get()).getStopSelfId() == 0) {
            // Removed from running, so the next intent for this class builds a new instance.
            running.remove(name).destroy();
        }
    }

    /** Idles the main looper and runs the services started meanwhile until done, within 10 s. */
    private void await(BooleanSupplier done) throws Exception {
        // The same 10 s bound as the server's gate wait.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService calls, so starting them here lets services
            // launched by the code under test do their work.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(next);
            }
            // Gives background threads time between polls.
            Thread.sleep(5);
        }
    }

    /**
     * Returns the first match in arrival order, or null; count is for actions that arrive more
     * than once.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    private long count(String action) {
        return broadcasts.stream().filter(i -> i.getAction().equals(P + action)).count();
    }

    private void send(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) throws Exception {
        // An explicit intent to AudioCacheService carrying the uri and the autoplay extras.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        deliver(intent);
    }

    /** The bound service, as the screens' ServiceConnection gets it. */
    private AudioCacheService service() throws Exception {
        // Starts the service with START when no instance is running, so onBind has an instance to
        // bind.
        if (!running.containsKey(AudioCacheService.class.getName())) {
            deliver(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        }
        Service service = running.get(AudioCacheService.class.getName()).get();
        // Same path as a screen's connection: the binder's weak reference yields the instance.
        return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent())).serviceRef.get();
    }

    private void restartService() {
        // destroy runs onDestroy and drops the instance, so the next deliver or service() builds a
        // new one.
        running.remove(AudioCacheService.class.getName()).destroy();
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri, false, null);
        // Blocks until the first DOWNLOADED of this test and returns its destination path.
        await(() -> received("AudioCache.broadcast.DOWNLOADED") != null);
        return received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    @Test
    public void downloadPutsTrackInCacheFolder() throws Exception {
        String uri = base + "/stream/234595/track1.mp3";
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String path = download(uri);

        assertTrue(Arrays.equals(TRACK, Files.readAllBytes(new File(path).toPath())));
        // The file sits in the current map's directory.
        assertEquals(new File(service().currentMap.getDirectory()), new File(path).getParentFile());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getItem(uri).state);
        assertTrue(service().isCached(uri));
        // The first PROGRESS received already reports the full 3000 bytes.
        assertEquals(TRACK.length, received("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        // The download ran as a foreground service under that notification id and left the
        // foreground when done.
        assertEquals(2131296314, shadowOf(service()).getLastForegroundNotificationId());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayFiresAutoplayIntent() throws Exception {
        // Sending a PendingIntent for a broadcast shows up in the app's sent broadcasts, where its
        // action is checked.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send("DOWNLOAD", base + "/track2.mp3", true, play);
        await(() -> received("AudioCache.broadcast.DOWNLOADED") != null);

        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "/track3.mp3";
        // Holds the body after 1000 bytes, so the download stays in DOWNLOADING.
        gate = new CountDownLatch(1);
        send("DOWNLOAD", uri, false, null);
        AudioCacheService service = service();
        await(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel gives one CANCELLED, and the test expects a second once the held transfer is
        // released.
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 1);
        gate.countDown();
        await(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheState.CANCELLED, service().getItem(uri).state);
        assertFalse(service().isCached(uri));
        // No partial file is left at the cache path.
        assertFalse(new File(service().getFilePath(uri)).exists());
        assertEquals(null, received("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String uri = base + "/track4.mp3";
        String path = download(uri);
        send("DELETE", uri, false, null);
        await(() -> received("AudioCache.broadcast.DELETED") != null);

        // The file is gone, and the entry drops back to READY rather than disappearing.
        assertFalse(new File(path).exists());
        assertFalse(service().isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service().getItem(uri).state);
    }

    @Test
    public void deleteFinishesAfterTheServiceIsGone() throws Exception {
        String uri = base + "/track8.mp3";
        String path = download(uri);
        send("DELETE", uri, false, null);
        // The service is destroyed before await lets the delete run, so the deletion must not
        // depend on the service instance.
        restartService();
        await(() -> received("AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
    }

    @Test
    public void cacheMapIsSavedAndLoadedBackAfterRestart() throws Exception {
        String uri = base + "/track5.mp3";
        // Opens a named cache map file; the download below is recorded in it and saved.
        service().openFile("Radio234595_cache.dat");
        download(uri);
        await(() -> received("AudioCache.broadcast.SAVED") != null);
        restartService();
        AudioCacheService.registerCache("Radio234595_cache.dat", null); // statics die with the process

        service().openFile("audio_cache.dat");
        // Merges the saved map into the current one and deletes the old file, which the following
        // waits confirm.
        service().mergeAndDelete("Radio234595_cache.dat");
        await(() -> received("AudioCache.broadcast.LOADED") != null);
        assertTrue(service().isCached(uri));
        await(() -> !app.getFileStreamPath("Radio234595_cache.dat").exists());

        restartService(); // saves audio_cache.dat
        await(() -> count("AudioCacheSaver.broadcast.SAVED") == 2);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Cleared so the LOADED wait below cannot be met by the earlier LOADED.
        broadcasts.clear();
        service().openFile("audio_cache.dat");
        await(() -> received("AudioCache.broadcast.LOADED") != null);
        assertTrue(service().isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service().getItem(uri).state);
    }

    @Test
    public void updaterRecordsDownloadInTheFileItWasStartedFor() throws Exception {
        String uri = base + "/track6.mp3";
        gate = new CountDownLatch(1);
        // a.dat is the current file when the download starts.
        service().openFile("a.dat");
        service().downloadFile(uri);
        service().openFile("b.dat"); // a.dat is saved, b.dat becomes current
        await(() -> received("AudioCache.broadcast.SAVED") != null);
        gate.countDown();
        await(() -> received("AudioCache.broadcast.DOWNLOADED") != null);

        // Loads a.dat afresh into a new map to see what was written to disk.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "a.dat", new CacheCallbackTask());
        assertTrue(saved.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        // The current map, b.dat, does not track the uri at all.
        assertFalse(service().isTracked(uri));
    }

    @Test
    public void blockedContentTypeIsNotDownloaded() throws Exception {
        // The server answers .html paths as text/html.
        String uri = base + "/station.html";
        send("DOWNLOAD", uri, false, null);
        await(() -> received("AudioCache.broadcast.ERROR") != null);

        assertEquals(CacheItem.CacheState.ERROR, service().getItem(uri).state);
        assertFalse(new File(service().getFilePath(uri)).exists());
    }

    @Test
    public void existingFileIsNotDownloadedTwice() throws Exception {
        String uri = base + "/track7.mp3";
        String path = download(uri);
        send("DOWNLOAD", uri, false, null);
        await(() -> received("AudioCache.broadcast.ALREADY_IN_CACHE") != null);

        // The repeated request still leaves the foreground.
        assertTrue(shadowOf(running.get(AudioCacheService.class.getName()).get()).isForegroundStopped());
        // One request in total: the second DOWNLOAD was answered from the cache without contacting
        // the server.
        assertEquals(1, hits.get());
        assertEquals(path, received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void failedDeleteIsReported() throws Exception {
        String uri = base + "/track8.mp3";
        String path = download(uri);
        // A non-empty directory in the file's place cannot be deleted.
        assertTrue(new File(path).delete() && new File(path, "locked").mkdirs());
        send("DELETE", uri, false, null);
        await(() -> received("AudioCache.broadcast.ERROR") != null);

        // The error message names the path that could not be deleted, and the entry stays cached.
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
        assertTrue(service().isCached(uri));
    }
}
