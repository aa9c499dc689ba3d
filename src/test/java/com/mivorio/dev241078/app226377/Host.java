/*
 * Plays the part of the Android system for the app's tests. It opens launcher activities through
 * Robolectric, keeps one controller per service class in running, and feeds every intent the app
 * starts through deliver until the main looper and the started-service queue are quiet. The
 * constructor must run before open: it creates AudioService and registers its binder for the START
 * and PLAY bind actions, so an activity that binds during onCreate gets that instance. The
 * StreamServer is static and shared by every Host in one sandbox, and close leaves it running.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StreamServer;

/**
 * What Android does for the app under Robolectric: starts a station from its launcher entry, runs the
 * services it starts (one instance per class, as declared in the manifest), binds AudioService, and
 * gives MediaPlayer its media. The stream server stand-in serves the stations' tracks.
 */
final class Host {
    static final String P = "com.mivorio.dev241078.app226377.";
    /**
     * Stays null when the port is taken, and the next Host then tries again to start it.
     */
    private static StreamServer server;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; tests read the live AudioService from here after the Host has driven
     * it.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<ActivityController<Activity>> opened = new ArrayList<>();
    /**
     * Raised before each startCommand, so the ids run 1, 2, 3 across all services of this Host.
     */
    private int startId;
    /**
     * Wall-clock time of the last delivered start; settle waits until it is 500 ms old.
     */
    private long news;

    Host() throws Exception {
        if (server == null) {
            try {
                server = new StreamServer().start();
            } catch (BindException e) {
                // a test class of another sandbox (another graphics mode) runs the server on this port
            }
        }
        // Every data source reports 3000 ms of media with no preparation delay, so a track ends
        // once the looper clock has moved 3 s past its start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Service audio = service(AudioService.class, new Intent(app, AudioService.class));
        for (String action : new String[]{"START", "PLAY"}) {
            Intent bind = new Intent(P + "audio.action." + action, null, app, AudioService.class);
            // Binding with either action to AudioService returns the binder of the single instance
            // created just above.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, AudioService.class), audio.onBind(bind));
        }
    }

    /** The station's launcher entry, resolved through the manifest like a launcher does. */
    static Intent launcher(Application app, String station) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matching on the dot keeps Radio234595 from matching a class named MyRadio234595.
            if (info.activityInfo.name.endsWith("." + station)) {
                return new Intent(main).setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new AssertionError("no launcher entry for " + station);
    }

    @SuppressWarnings("unchecked")
    ActivityController<Activity> open(String station) throws Exception {
        Intent intent = launcher(app, station);
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the window visible; settle then delivers
        // the services that onCreate started.
        ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        settle();
        return controller;
    }

    Service service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            // Built only once per class, so a later intent to the same class reuses the instance
            // and keeps its first intent.
            controller = Robolectric.buildService(cls, intent).create();
            running.put(cls.getName(), controller);
        }
        return controller.get();
    }

    /** Runs a started service as Android would. */
    void deliver(Intent intent) throws Exception {
        // A start intent for a service the manifest does not declare fails here.
        assertNotNull("not in the manifest: " + intent, app.getPackageManager().resolveService(intent, 0));
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(cls, intent);
        running.get(cls.getName()).withIntent(intent).startCommand(0, ++startId);
    }

    /** Idles the main looper and runs the services started meanwhile until done, within 10 s. */
    void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            // Drains every service started since the last pass, and started stays true so done is
            // only trusted after a pass that starts nothing.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; started = true) {
                deliver(next);
                news = System.currentTimeMillis();
            }
            if (!started && done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the app's background threads time to post their results to the
            // main looper.
            Thread.sleep(5);
        }
    }

    /** Lets started services and background work finish (half a second without news). */
    void settle() throws Exception {
        news = System.currentTimeMillis();
        await(() -> System.currentTimeMillis() - news > 500);
    }

    /** Takes this sandbox's stream server down; the next Host starts it again. */
    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Closes the screens still open (their receivers outlive a test otherwise) and the services. */
    void close() {
        for (ActivityController<Activity> controller : opened) {
            // Screens a test has already destroyed are skipped, so destroy is not run twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // Emptied so that service() after close builds new instances instead of returning
        // destroyed ones.
        running.clear();
    }
}
