/*
 * IntentService that handles one request at a time on its worker thread. onHandleIntent reads the
 * extras, store writes the track's bytes into the media store and returns its uri, and only a
 * non-null uri is made the default sound. One local broadcast follows each request, and an
 * IOException or SecurityException still ends in the ERROR broadcast.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import android.support.v4.content.LocalBroadcastManager;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). A remote track (a URL) is downloaded, an asset (AUDIO_FOLDER/uri) copied, into the public
 * folder for that type, entered in the media store and set as the default sound. Ends
 * with a local broadcast of RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Shared start of the extra names and broadcast actions, keeping them distinct from other
     * components' keys.
     */
    private static final String PREFIX = "com.mivorio.dev241078.app226377.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the default sound is set, so a null uri and a
        // caught exception both broadcast ERROR.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type falls back to the ringtone type.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri uri = store(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track into the public folder for the type and enters it in the media store:
     * through the store itself from Android 10 on, as a file whose path is entered before that.
     * Returns the track's media store uri, or null when the store refused it.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm get their own public folders. Any other type, ringtone included,
        // goes to the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the three known types, and a type outside
        // them sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = null;
        File file = null;
        OutputStream out;
        // From API 29 the row is inserted first and written through its uri. Earlier, the file is
        // written first and inserted by path afterwards.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert returns null before any bytes are fetched.
            if (uri == null) {
                return null;
            }
            out = getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // Throws when the folder is neither present nor creatable. The IOException reaches
            // onHandleIntent and ends in ERROR.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            file = new File(dir, name);
            out = new FileOutputStream(file);
        }
        // Both streams are closed in finally blocks, so a failed read or write still releases
        // them.
        try {
            // A remote track is downloaded, an asset is read from the playlist's asset folder.
            InputStream in = item.uri.contains("://") ? new URL(item.uri).openStream()
                    : getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
        // Only the pre-29 path has a file. Its absolute path goes in DATA, and the row is inserted
        // once the bytes are on disk.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // On API 29 and later this is the uri inserted before writing.
        return uri;
    }
}
