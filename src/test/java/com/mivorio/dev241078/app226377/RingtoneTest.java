/*
 * Tests SetRingtoneService through a started intent, and Radio234595's reaction to a granted
 * storage permission. Each test instance gets its own Host and a local receiver that records the
 * RINGTONE_SET and ERROR actions in arrival order. tearDown unregisters that receiver before
 * closing the Host, so no receiver carries over into the next test.
 */
package com.mivorio.dev241078.app226377;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService by its intent, and Radio234595's path from the permission result. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String S = Host.P + "SetRingtoneService.";
    private final Host host;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    public RingtoneTest() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
    }

    @Test
    public void serviceDownloadsTrackAndSetsIt() throws Exception {
        AudioItem item = new AudioItem("http://127.0.0.1:8000/234595/track2.wav", "Afternoon Mix", "",
                AudioItem.TrackType.STREAM);
        Uri stored = Uri.withAppendedPath(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Whatever the service writes to this media store row lands in written, which the size
        // check reads back.
        shadowOf(host.app.getContentResolver()).registerOutputStream(stored, written);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", item);
        intent.putExtra(S + "AUDIO_FOLDER", (String) null);
        intent.putExtra(S + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // deliver checks that the manifest declares the service and then runs its start command.
        host.deliver(intent);
        host.await(() -> !broadcasts.isEmpty());

        assertEquals(S + "RINGTONE_SET", broadcasts.get(0));
        assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // The size must match exactly, so a partly copied download fails.
        assertEquals(44 + 22050 * 2 * 3, written.size());
    }

    @Test
    public void streamTrackGetsTheCodesToast() throws Exception {
        Activity activity = host.open("Radio234595").get();
        // Reports external storage as mounted for the path that the permission result takes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The ringtone entries stay hidden on this screen; the permission result carries the row.
        Field pending = Radio234595.class.getDeclaredField("pendingTrackIndex");
        pending.setAccessible(true);
        // Sets row 1 of the station's list as the pending track, as if a ringtone entry had asked
        // for the permission.
        pending.setInt(activity, 1);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});

        assertEquals(activity.getString(R.string.ringtone_cannot_set_local, activity.getString(R.string.type_alarm)),
                ShadowToast.getTextOfLatestToast());
        // The toast ends this path, and no service intent was started.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
