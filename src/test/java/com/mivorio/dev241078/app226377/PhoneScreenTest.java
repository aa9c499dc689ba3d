/*
 * Checks the layout and touch reach of every station on a small phone screen in native graphics
 * mode. For each launcher activity it opens a fresh Host and runs check over the start screen. It
 * then touches the first row for real through dispatchTouchEvent, waits for playback, checks
 * again, and finally opens the first row's track info dialog and checks its window. check and
 * touch only append to faults, so the single assertion at the end lists every problem across all
 * stations.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Every station on a phone of 360 x 740 dp, walked from its start: the screen, a touch on the first row (it plays
 * and the bar shows), and the row's track-info entry (the info dialog). On each, every control and text the app
 * shows has a size, lies on the screen, and takes a touch at its centre.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreenTest {
    /**
     * Each line holds the place, the view class and its resource entry name, followed by the
     * fault.
     */
    private final StringBuilder faults = new StringBuilder();

    /** Frees the server's port for the test classes of the other sandbox. */
    @AfterClass
    public static void stopServer() {
        // Host keeps the server in a static field, so without this call the port stays bound after
        // this class ends.
        Host.stopServer();
    }

    @Test
    public void everyStationIsUsableOnAPhoneFromItsStart() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo station : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            String name = station.activityInfo.name.substring(station.activityInfo.name.lastIndexOf('.') + 1);
            Host host = new Host();
            Activity activity = host.open(name).get();
            View screen = activity.getWindow().getDecorView();
            check(name + " start", screen, screen);
            View row = EveryStationTest.list(screen).findViewHolderForAdapterPosition(0).itemView;
            touch(name + " first row", screen, row, true);
            host.settle();
            // Moves the looper clock one more second, so tasks posted with delays up to that long
            // run before the playing screen is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(name, ((AudioService) host.running.get(AudioService.class.getName()).get()).isPlaying());
            check(name + " playing", screen, screen);
            TrackInfoTest.pickRowEntry(activity, 0, 6);
            // Waits until the latest dialog is no longer a progress dialog, which means the info
            // dialog has replaced it.
            host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog's decor view is its own window, so positions are measured against it and
            // not against the activity.
            check(name + " track info", dialog.getWindow().getDecorView(), dialog.getWindow().getDecorView());
            dialog.dismiss();
            host.close();
        }
        assertEquals("", faults.toString());
    }

    /** Presses the view's centre through the window and lets go (with a click, or without); notes it when the press misses. */
    private void touch(String name, View window, View view, boolean click) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a 96 x 48 px view at (20, 300) is pressed at (68, 324).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Waiting past the tap timeout lets the pressed state appear even inside a scrolling
        // container, where Android delays it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        // The view is pressed only if the down event was routed to it, so a view covered by
        // another one fails.
        boolean reached = view.isPressed();
        // CANCEL releases the press without a click, so check can probe buttons without firing
        // their actions.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), click ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        if (!reached) {
            faults.append(name).append(": not reached by a touch\n");
        }
    }

    /** Each shown control and text of the app: a size, on the screen (or its scrolling view's width), reached by a touch. */
    private void check(String where, View window, View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A RecyclerView counts as a leaf, and its rows are not walked.
        boolean group = view instanceof ViewGroup && !(view instanceof RecyclerView);
        boolean shown = view instanceof TextView ? ((TextView) view).getText().length() > 0
                : view instanceof ImageView ? ((ImageView) view).getDrawable() != null
                : !(view instanceof RecyclerView) || ((RecyclerView) view).getAdapter() != null;
        // Only clickable views and views with an app id are judged; non-clickable framework views
        // pass unchecked.
        if (!group && shown && (view.isClickable() || own(view))) {
            String name = where + " " + view.getClass().getSimpleName() + " " + (own(view) ? view.getResources().getResourceEntryName(view.getId()) : "");
            boolean down = within(window, view, false);
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                faults.append(name).append(": 0 px\n");
            } else if (!within(window, view, true) || !down && !within(window, scroller(view), false)) {
                faults.append(name).append(": off the screen\n");
            } else if (view.isClickable() && down) {
                touch(name, window, view, false);
            }
        }
        for (int i = 0; group && i < ((ViewGroup) view).getChildCount(); i++) {
            check(where, window, ((ViewGroup) view).getChildAt(i));
        }
    }

    private static boolean own(View view) {
        // In Android's resource id layout, a top byte of 0x7f marks the app's own package, unlike
        // android.R ids.
        return view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f;
    }

    /** Whether the view lies inside the window across (or down). */
    private static boolean within(View window, View view, boolean across) {
        if (view == null) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int i = across ? 0 : 1;
        // Across, x must start at 0 or later and x plus width must stay within the window width;
        // down, the same holds for y and height. A view at y 700 with height 100 in a 760 px
        // window fails.
        return at[i] >= 0 && at[i] + (across ? view.getWidth() : view.getHeight()) <= (across ? window.getWidth() : window.getHeight());
    }

    /** The view that scrolls this one into sight, if any. */
    private static View scroller(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent instanceof ScrollView || parent instanceof RecyclerView) {
                return (View) parent;
            }
        }
        return null;
    }
}
