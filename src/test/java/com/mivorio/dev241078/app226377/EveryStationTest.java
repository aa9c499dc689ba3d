/*
 * Walks every activity that answers a launcher intent, each with its own Host so its services
 * start fresh. For each one it opens the station, compares the title with the launcher label, and
 * taps the first row of the first list in the window. It then checks that the shared AudioService
 * plays index 0, and closes the Host. Stations that lack a support action bar are gathered and
 * reported together at the end, so the loop does not stop at the first one.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Every station the manifest lists opens from its launcher entry with its title and rows, and plays its first row. */
@RunWith(RobolectricTestRunner.class)
public class EveryStationTest {
    @Test
    public void everyStationOpensAndPlaysItsFirstRow() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> stations = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertTrue(stations.size() > 0);
        StringBuilder missing = new StringBuilder();
        for (ResolveInfo station : stations) {
            // The simple class name: com.x.Radio234595 gives Radio234595, which is the form
            // Host.open matches against.
            String name = station.activityInfo.name.substring(station.activityInfo.name.lastIndexOf('.') + 1);
            Host host = new Host();
            Activity activity = host.open(name).get();
            String label = station.loadLabel(activity.getPackageManager()).toString();
            assertEquals(name, label, activity.getTitle().toString());
            // Appends instead of asserting, so one run names every station without a bar.
            missing.append(((AppCompatActivity) activity).getSupportActionBar() == null ? name + " " : "");
            RecyclerView list = list(activity.getWindow().getDecorView());
            assertTrue(name, list.getAdapter().getItemCount() > 0);
            assertTrue(name, list.findViewHolderForAdapterPosition(0).itemView.performClick());
            // The click starts AudioService by intent, and settle delivers that intent before the
            // service state is read.
            host.settle();
            AudioService audio = (AudioService) host.running.get(AudioService.class.getName()).get();
            assertTrue(name, audio.isPlaying());
            assertEquals(name, 0, audio.getPlaylist().getCurrentIndex());
            host.close();
        }
        assertEquals("stations without a title bar", "", missing.toString());
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView in child order, or
     * null when the tree holds none.
     */
    static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
