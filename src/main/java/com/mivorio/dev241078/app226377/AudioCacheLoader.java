/*
 * Loads one named cache file per request on the IntentService worker thread, into a fresh
 * AudioCacheMap, and hands the map to AudioCacheService unless the load was cancelled. The outcome
 * becomes the last part of a local broadcast action. onDestroy, on the main thread, cancels the
 * worker's task through the shared volatile field.
 */
package com.mivorio.dev241078.app226377;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.CacheCallbackTask;
import unnamed.CacheTask;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache map saved in the private file FILENAME, registers it with AudioCacheService
 * under that name and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each broadcast carries
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.";

    /**
     * Written by the worker and read by onDestroy on the main thread; volatile so the cancel
     * reaches the task that is in use.
     */
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CacheTask running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
        String result;
        task = new CacheCallbackTask();
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename, task);
            // A cancelled load may have stopped partway, so the partial map is dropped instead of
            // registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass; a missing file is an expected outcome and is not logged.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        task = null;
        // The action ends in the outcome, e.g. BROADCAST + LOADED, so a receiver can filter for
        // each outcome on its own.
        Intent localIntent = new Intent(BROADCAST + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
