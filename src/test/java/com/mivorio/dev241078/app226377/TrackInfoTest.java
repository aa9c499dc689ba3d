/*
 * Drives the Radio234595 screen under Robolectric against the local stream server and checks the
 * track-info dialog and the two share intents. Each test must call open() first, because tearDown
 * closes the host field and would throw NullPointerException if no host was made. pickRowEntry
 * builds a row's context menu and selects the entry of a given group: 6 opens track info and 4
 * shares. trackInfo then checks the spinner and waits for the info dialog that replaces it. The
 * stats come from a live server, from no server at all, or from an asset's WAV header.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

/** Track info and share, from Radio234595's row context menu and its share action. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * These URLs follow the server's <station>/<track>.wav form on its default host and port, so
     * the row texts and shared links can be compared with them.
     */
    static final String TRACK1 = "http://127.0.0.1:8000/234595/track1.wav";
    static final String TRACK2 = "http://127.0.0.1:8000/234595/track2.wav";

    private Host host;
    private Activity activity;

    private void open() throws Exception {
        host = new Host();
        activity = host.open("Radio234595").get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Long-presses row `position` and picks the entry of `group`, as the window does. */
    static void pickRowEntry(Activity activity, int position, int group) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and this
        // line would then throw NullPointerException, so position must be a visible row.
        View row = EveryStationTest.list(activity.getWindow().getDecorView()).findViewHolderForAdapterPosition(position).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // As on a real long press, the row and its parents add their entries to the
        // ContextMenuBuilder, which the test scans instead of showing.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item in the group is selected; if none matches, the loop ends and the
            // AssertionError names the group and the row.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " on row " + position);
    }

    /** The track-info entry: the spinner, then the info dialog; returns its stats text view. */
    private TextView trackInfo(int position) throws Exception {
        pickRowEntry(activity, position, 6);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The spinner is checked at once, before any wait, while it is still the latest dialog and
        // shows the getting-info message.
        assertEquals(activity.getString(R.string.strm_getting_info), shadowOf(spinner).getMessage().toString());
        // The info dialog counts as shown once the latest dialog has an info_title view, which
        // means it has replaced the spinner.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.info_title) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // info_ml_ice holds the stats lines; the tests expect it VISIBLE when figures were found
        // and GONE when they were not.
        return dialog.findViewById(R.id.info_ml_ice);
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void streamInfoShowsTheServersLiveFigures() throws Exception {
        open();
        // A listener on track1 makes the station live.
        InputStream listener = new URL(TRACK1).openStream();
        try {
            // Reading one byte ensures the server has accepted the stream and counted this
            // listener before the info is requested.
            assertTrue(listener.read() >= 0);
            TextView stats = trackInfo(0);
            // The stats lines are joined with the platform separator, so the expected text is
            // built with it too.
            String nl = System.getProperty("line.separator");
            assertEquals(View.VISIBLE, stats.getVisibility());
            // One current and one peak listener come from the open stream, and 32 and 352 match
            // the stub's default maxListeners and BITRATE; startsWith and endsWith leave the lines
            // between them unchecked.
            assertTrue(stats.getText().toString(), stats.getText().toString().startsWith(
                    activity.getString(R.string.playlist_status_live) + nl
                            + activity.getString(R.string.playlist_statusinfo_played, 1, 1) + nl));
            assertTrue(stats.getText().toString().endsWith(nl
                    + activity.getString(R.string.playlist_statusinfo_errors, 32) + nl
                    + activity.getString(R.string.playlist_statusinfo_bytes, 352)));
            // track1 is the server's songTitle, the track started most recently, shown after the
            // show name and a blank line.
            assertEquals("Morning Show" + nl + nl + "track1", text(R.id.info_title));
            assertEquals("News and music to start the day", text(R.id.info_description));
        } finally {
            listener.close();
        }
    }

    @Test
    public void serverDownGivesTheInfoWithoutFigures() throws Exception {
        open();
        // With the server stopped, title and description still appear, but the stats view is
        // hidden.
        Host.stopServer();
        TextView stats = trackInfo(1);
        assertEquals(View.GONE, stats.getVisibility());
        assertEquals("Afternoon Mix", text(R.id.info_title));
        assertEquals("Hits from the last decades", text(R.id.info_description));
    }

    @Test
    public void assetInfoShowsItsHeaderFigures() throws Exception {
        open();
        TextView stats = trackInfo(2);
        assertEquals(View.VISIBLE, stats.getVisibility());
        // night_jazz.wav: 8 kHz, 16-bit mono, so 128 kbit/s.
        assertTrue(stats.getText().toString(), stats.getText().toString().endsWith(
                activity.getString(R.string.playlist_statusinfo_bytes, 128)));
        assertEquals("Night Jazz", text(R.id.info_title));
    }

    @Test
    public void shareSendsTheTrackTitle() throws Exception {
        open();
        // Group 4 is the share entry; for row 1 the shared text puts the show name and TRACK2
        // inside app_cast_text.
        pickRowEntry(activity, 1, 4);
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        assertEquals("text/plain", row.getType());
        assertEquals(activity.getString(R.string.app_cast_text, "Afternoon Mix " + TRACK2), row.getStringExtra(Intent.EXTRA_TEXT));

        // Now playing: the share action sends what the player shows, then the stream's url.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click on row 1 starts playback; settle lets it finish so that the share action sees
        // the player's state.
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent action = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, action.getAction());
        // Unlike the row entry, this one appends the URL after app_cast_text instead of putting it
        // inside.
        assertEquals(activity.getString(R.string.app_cast_text, "Afternoon Mix") + " " + TRACK2,
                action.getStringExtra(Intent.EXTRA_TEXT));
    }
}
