/*
 * Handles one action on the IntentService worker thread: it records that a URI has been downloaded
 * to a given file, inside a named cache file. When AudioCacheService has a map registered under
 * that name, that map is edited in place so the change is live; otherwise a map is read from the
 * file or started empty. Either way the result is saved back, and onDestroy can cancel the load
 * and save through the shared volatile CacheTask.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CacheCallbackTask;
import unnamed.CacheTask;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED records a finished download (KEY = URI, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME when that file is not the service's current one: the registered map for it,
 * or else the map saved in it, is updated and saved. Reports SAVED, CANCELLED or ERROR with the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.";

    private volatile CacheTask task;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this runs
            // on every start.
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.cache_channel_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(2131296313, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.cache_notification_title))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setShowWhen(false)
                    .build());
        }
        // IntentService queues the intent here for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Copied to a local so the null check and the cancel act on the same task while the worker
        // may clear the field.
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.mivorio.dev241078.app226377.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.PATH");
        String result;
        task = new CacheCallbackTask();
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A cancelled load leaves the task cancelled, so the save below writes nothing
                    // and the result is CANCELLED.
                    map.load(this, filename, task);
                } catch (FileNotFoundException e) {
                    // No file yet: the item goes into a new one.
                }
            }
            // The file name is set first, so a replaced older file is handed off. Then the flag
            // and the state are set, and the state also reaches the map's status listener.
            map.setFilePath(uri, path);
            map.setDownloaded(uri, true);
            map.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename, task);
            // save returns without writing when cancelled, so the task is checked again to tell
            // the two outcomes apart.
            result = task.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        task = null;
        Intent localIntent = new Intent(BROADCAST + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
