/*
 * Keeps a current map of audio cache entries keyed by URI, downloads entries through
 * FileDownloader, and stores and restores maps through the AudioCacheSaver and AudioCacheLoader
 * services. Requests arrive as onStartCommand actions or as direct calls on the bound service.
 * Results return as local broadcasts to four receivers registered in onCreate, which update the
 * map, the downloadingUris set and pendingCount, then rebroadcast AudioCache events to the rest of
 * the app. A static registry ties cache filenames to map instances, so a file opened earlier, or a
 * map handed to the saver, is found again by name. currentFile, loadingFile, savingFile and
 * pendingFile keep loads and saves from starting twice and let each result be matched to its
 * request, and when the foreground work count drops to zero the current map is saved if it changed
 * after the last confirmed save.
 */
package com.mivorio.dev241078.app226377;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AsyncFileTask;
import unnamed.CacheCallback;
import unnamed.ConnectivityHelper;
import android.support.v4.content.LocalBroadcastManager;
import unnamed.ServiceBinder;
import unnamed.UriSet;
import android.support.v4.content.ContextCompat;

/**
 * Implements CacheCallback through setProgress2, which passes progress to whichever map is
 * current.
 */
public class AudioCacheService extends Service
        implements CacheCallback {

    /**
     * Process-wide registry from cache filename to map, created on the first registerCache call
     * and shared by every instance of the service. A ConcurrentHashMap accepts no null values, so
     * registering a null map removes the name instead.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty currentFile means no file has been opened yet; openFile then lets the first file
     * take over the entries already collected in currentMap.
     */
    private String currentFile = "";
    /**
     * savingFile and loadingFile name the save and load in flight and stay null until onCreate
     * sets them to "", so equals checks against them simply fail before that. pendingFile names a
     * file whose load is started once the running save ends, whether it succeeds, is cancelled or
     * fails.
     */
    private String savingFile, loadingFile, pendingFile = "";
    private int pendingCount;
    /**
     * URIs with a download in progress. Created lazily and set back to null whenever it empties,
     * so null and empty both mean nothing is downloading.
     */
    private Set<String> downloadingUris;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Outside status listener, told about each status change after the STATUS_CHANGE broadcast,
     * when it is non-null.
     */
    private CacheCallback.StatusListener listener;
    /**
     * lastModifiedTime is stamped on every status change and after each load or merge;
     * lastSavedTime only when the saver confirms a save of savingFile. hasUnsavedChanges compares
     * the two.
     */
    private long lastModifiedTime, lastSavedTime;
    /**
     * Each receiver is created and registered in onCreate and nulled in onDestroy; a non-null
     * field means its receiver is registered, and the null checks keep it from being registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map the service adopts so its asynchronous deletions are reported. On success
     * a DELETED broadcast carries the action string in the URI extra; on failure an error
     * broadcast carries a message formatted with the path.
     */
    private AudioCacheMap.Listener mapListener =
            new AudioCacheMap.Listener() {
                @Override
                public void onFinished(String action, String path,  boolean success) {
                    if (success) {
                        broadcastDeleted(action, path);
                    } else {
                        broadcastErrorMessage(action, getString(R.string.audioCache_error_deleting_1, path));
                    }
                }
            };
    /**
     * Starting map before any file is opened. onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY, and then attaches statusListener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Null or empty filenames are ignored entirely. A non-null cache replaces any map already
     * stored under that name, and a null cache deletes the entry; the registry is created even
     * when the first call only removes.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name; setCurrentFile and mergeCache use null to decide whether a map must be
     * created or loaded.
     */
    public static AudioCacheMap getCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves only when a status change is newer than the last confirmed save, and always under
     * currentFile. startSaver drops the request when currentFile is empty or a save of that same
     * file is still running, so repeated calls while a save is pending start nothing.
     */
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Persists a "notfound_" flag for the file in the private "AudioCacheService" preferences;
     * mergeAndDelete reads the same key and stops asking the loader for that file. apply writes in
     * the background, and nothing in this service clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFile is set before the loader starts, so CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts can be matched to this load and a second request for the same file is dropped
     * until a result clears it. Starting the load also consumes pendingFile when it names this
     * file.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, so getCache returns it for the
     * FILENAME extra the saver receives. savingFile blocks a repeat save of the same file until
     * SAVED, CANCELLED or ERROR clears it; a save of a different file replaces savingFile, after
     * which broadcasts for the earlier one no longer match. The saver is started as a foreground
     * service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cache != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, cache);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Makes filename the current cache. With no registered map, a fresh map, holding the previous
     * map's entries when merge is set, is registered and a load is started. With one, that map
     * takes over the service's listeners and, when merge
     * is set, receives the entries of the previous current map before replacing it.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap fileCache = getCache(filename);
        if (fileCache == null) {
            AudioCacheMap previousMap = currentMap;
            currentMap = new AudioCacheMap(mapListener);
            if (merge && (previousMap != null)) {
                currentMap.mergeFrom(previousMap);
            }
            // With statusListener attached, every status change on the new map stamps
            // lastModifiedTime and is broadcast.
            currentMap.statusListener = statusListener;
            registerCache(filename, currentMap);
            // The load result returns in AudioCacheLoaderReceiver, which calls
            // setCurrentFile(filename, true) while the file is still current; that call takes the
            // registered-map branch, and if the loader has registered a different map under this
            // name, that map receives this placeholder's entries and replaces it.
            startLoader(filename);
        } else {
            fileCache.mapListener = mapListener;
            fileCache.statusListener = statusListener;

            // When the registered map is already the current one, nothing is merged, so a map
            // never merges into itself.
            if (merge && (currentMap != null)) {
                if (fileCache != currentMap) {
                    fileCache.mergeFrom(currentMap);
                }
            }
            currentMap = fileCache;
        }
        // Set in both branches, so the new file is current at once, even while its load is still
        // running.
        currentFile = filename;
    }

    /**
     * True only when the last status change or load came after the last confirmed save; for
     * example modified at 5000 and saved at 4000 gives true, while equal stamps give false.
     */
    private boolean hasUnsavedChanges() {
        if (lastModifiedTime > lastSavedTime) {
            return true;
        }
        return false;
    }

    /**
     * Folds a cache file loaded with MERGE_AND_DELETE into the current one. Only a file other than
     * currentFile whose map is registered is handled: the loaded map takes the current map's
     * entries, becomes currentMap and is registered under currentFile, so the current name now
     * points to the merged map. Returns true only in that case; false tells the loader receiver
     * not to broadcast LOADED. Example: with current "a", merging "b" leaves b's map, with a's
     * entries merged in, stored as "a", while "b" is flagged not found and dropped from the
     * registry.
     */
    private boolean mergeCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(currentFile)) {
                AudioCacheMap fileCache = getCache(filename);
                if (fileCache != null) {
                    if (fileCache != null) {
                        // The adopted map reports deletions and status changes to this service
                        // like any current map.
                        fileCache.mapListener = mapListener;
                        fileCache.statusListener = statusListener;

                        if (fileCache != currentMap) {
                            if (currentMap != null) {
                                fileCache.mergeFrom(currentMap);
                            }
                        }
                        currentMap = fileCache;
                        registerCache(currentFile, currentMap);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; when a stored file exists there, its path goes to an
                    // AsyncFileTask whose CacheCleanupCallback ignores the outcome.
                    File cacheFile = getFileStreamPath(filename);
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        AsyncFileTask task = new AsyncFileTask(
                                new CacheCleanupCallback(this, cachePath));
                        task.execute(cachePath);
                    }
                    // Flagged not found so later mergeAndDelete calls for this name skip the
                    // loader, whether or not the stored file was present.
                    markNotFound(this, filename);
                    // Removing the merged name last means getCache no longer finds the map under
                    // it, while the map stays registered under currentFile.
                    if ((filename != null) && (filename.length() > 0)) {
                        if (caches != null) {
                            caches.remove(filename);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One builder is created lazily and reused, so startDownload and progress updates change the
     * same instance. It posts to the "audio_cache" channel that onCreate creates on Android O and
     * later, and setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.audioCache_notification_title))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', and looks for '\\' only when no '/' exists. For example
     * "/data/files/song.mp3" gives "song.mp3", "a\\b.mp3" gives "b.mp3", a name with no separator
     * is returned unchanged, and null gives "".
     */
    private static String baseName(String filePath) {
        if (filePath == null) return "";

        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = filePath.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            filePath = filePath.substring(lastSlash+1);
        }
        return filePath;
    }

    /**
     * Always saves the current map, whatever the name, so a SAVE_CACHE request naming another file
     * stores the current entries under that name and registers the map there too.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * Takes one request off pendingCount and leaves the foreground when none remain.
     */
    private void releasePending() {
        --pendingCount;
        if (pendingCount <= 0) {
            pendingCount = 0;
            // The save is started before leaving the foreground, and stopForeground(true) also
            // removes the progress notification.
            saveCurrent();
            stopForeground(true);
        }
    }

    /**
     * A second add of the same URI leaves the set unchanged under the Set contract; the set is
     * filled both when startDownload queues a download and when a DOWNLOADING broadcast arrives.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new UriSet<>();
        }

        downloadingUris.add(uri);
    }

    /**
     * Delegates to the current map and does nothing once onDestroy has cleared it; the other
     * single-map calls below behave the same way.
     */
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setItemStatus(uri, status);
        }
    }


    public final void setDownloaded(String uri, boolean isDownloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(uri, isDownloaded);
        }
    }

    /**
     * Returns true when the URI is already downloading, when its cached file is reported
     * ALREADY_IN_CACHE, or when a download has been queued; false when there is no map, the URI is
     * empty, or there is no connectivity. An already-downloading URI returns before the count is
     * raised; otherwise the service enters the foreground before the checks, so every path that
     * queues nothing calls releasePending.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {

        if (!isDownloading(uri)) {
            Notification notification =
                    getNotificationBuilder()
                            .setContentText("")
                            .build();
            // pendingCount counts requests that put the service in the foreground. Each terminal
            // broadcast (downloaded, cancelled, error), or a request that queues nothing, takes
            // one off, and the foreground state is
            // dropped only when the count reaches zero.
            ++pendingCount;
            // Same notification id as the progress updates in FileDownloaderReceiver, so those
            // replace this notification.
            startForeground(2131296314, notification);

            if (currentMap != null) {

                if ((uri != null) && (uri.length() > 0)) {

                    // an existing cached file is reused unless overwriting is requested
                    if (!overwrite && currentMap.isCached(uri)) {
                        String filename = currentMap.getFilePath(uri);
                        // The map may name a file that is gone; then the request falls through and
                        // downloads again.
                        if (new File(filename).exists()) {
                            currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                            Intent bcIntent = new Intent();
                            bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.ALREADY_IN_CACHE");
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
                            bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.TO_PATH", filename);
                            localBroadcastManager.sendBroadcast(bcIntent);
                            // Nothing will be downloaded, so the count raised above is taken back
                            // at once; if no other download is running, this saves and leaves the
                            // foreground.
                            releasePending();
                            return true;
                        }
                    }
                    // Offline requests fall through to releasePending below and return false, with
                    // the item status left as it was.
                    if (ConnectivityHelper.isConnected()) {
                        currentMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);

                        File dir = new File(currentMap.getDirectory());
                        // The mkdirs result is not checked; an existing directory is fine.
                        dir.mkdirs();

                        // The temporary path is stored in the map before the downloader starts, so
                        // TO_PATH reads it back and later broadcasts for this URI carry the same
                        // path.
                        final String tempFilename = currentMap.createTempPath(uri);
                        currentMap.setFilePath(uri, tempFilename);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.TO_PATH", currentMap.getFilePath(uri));
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY", autoplay);
                        // The cache file in effect at request time travels with the download;
                        // FileDownloaderReceiver compares it with currentFile to decide whether
                        // the result updates the current map or goes through AudioCacheUpdater.
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The overwrite parameter only bypasses the cache check above; the
                        // downloader always receives false here.
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.OVERWRITE", false);
                        // The downloader is told to reject text/html responses.
                        ArrayList<String> blockedMimeTypes = new ArrayList<>();
                        blockedMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev241078.app226377.extra.UNACCEPTABLE_MIME_TYPES",
                                blockedMimeTypes);
                        startService(intent);
                        // Added after the downloader starts, so later requests for this URI return
                        // true without raising pendingCount again; the count raised above stays
                        // until a terminal broadcast for the URI arrives.
                        addDownloading(uri);

                        return true;
                    }
                }
            }
            // Reached with no current map, an empty URI, or no connectivity.
            releasePending();
        } else {
            return true;
        }
        return false;
    }

    /**
     * False for a null URI or when nothing is downloading.
     */
    final boolean isDownloading(String uri) {
        if (downloadingUris != null) {
            if (uri != null) {
                return downloadingUris.contains(uri);
            }
        }
        return false;
    }

    public final boolean downloadFile(String uri) {
        return startDownload(uri,  false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast, not
     * this call, updates the status and releases pendingCount.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                CacheItem.CacheState status = currentMap.getStatus(uri);
                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.mivorio.dev241078.app226377.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev241078.app226377.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns false when offline or when the URI is not cached. With an existing file, deletion
     * runs asynchronously, true is returned at once and the outcome is broadcast later; with an
     * empty recorded path, true is returned and nothing changes.
     */
    public final boolean deleteFromCache(final String uri) {

        if (currentMap != null) {
            if ((uri != null) && (uri.length() > 0)) {
                if (ConnectivityHelper.isConnected()) {
                    if (currentMap.isCached(uri)) {
                        final String path = currentMap.getFilePath(uri);
                        if ((path != null) && (path.length() > 0)) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The map current at request time is captured, so the callback
                                // updates that map even if another file is opened before the task
                                // finishes.
                                final AudioCacheMap deleteMap = currentMap;
                                AsyncFileTask task = new AsyncFileTask(new AsyncFileTask.Callback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            deleteMap.setDownloaded(uri, false);
                                            deleteMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.audioCache_error_deleting_1, path));
                                        }
                                    }
                                });
                                task.execute(path);
                                return true;
                            } else {
                                // The file is already gone, so the entry is reset directly and no
                                // DELETED broadcast is sent.
                                currentMap.setDownloaded(uri, false);
                                currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * filename must not be null. Asks the loader for the file with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver then hands the LOADED result to mergeCache. Files flagged not found
     * and the current file are skipped. loadingFile is not set, so startLoader's duplicate check
     * does not apply to this load.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {

            if (filename.length() > 0) {
                boolean notFound = false;
                SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
                if (!notFound) {
                    if (!filename.equals(currentFile)) {
                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", filename);
                        intent.putExtra("com.mivorio.dev241078.app226377.extra.MERGE_AND_DELETE", true);
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Receives results of AudioCacheUpdater runs, which FileDownloaderReceiver starts for
     * downloads made for a cache file other than the current one. SAVED fires any autoplay intent
     * and rebroadcasts DOWNLOADED, while CANCELLED and ERROR send nothing. Every action releases
     * pendingCount only for a URI still in downloadingUris.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    final String path = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev241078.app226377.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the result is still
                                // processed below.
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isDownloading(uri)) {

                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        // Same release as releasePending: the count is clamped at zero, and
                        // reaching zero saves the current map and leaves the foreground.
                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else {
                if ("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.KEY");
                    if ((uri != null) && (uri.length() > 0)) {
                        if (isDownloading(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }

                            --pendingCount;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.KEY");
                        if ((uri != null) && (uri.length() > 0)) {
                            if (isDownloading(uri)) {
                                if (downloadingUris != null) {
                                    downloadingUris.remove(uri);
                                    if (downloadingUris.isEmpty()) {
                                        downloadingUris = null;
                                    }
                                }
                                --pendingCount;
                                if (pendingCount <= 0) {
                                    pendingCount = 0;
                                    saveCurrent();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A result is applied to the current map when it names
     * currentFile or when the current map already tracks the URI; otherwise only DOWNLOADED has an
     * effect, by forwarding to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String viaAudioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.AUDIO_CACHE_FILENAME");
            // False when the result carries no cache filename or one that is no longer current,
            // for example a download started before openFile switched files.
            boolean currentCache = (viaAudioCacheFilename != null) && viaAudioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || currentMap.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.TO_PATH");
                        currentMap.setItemStatus(uri,
                                CacheItem.CacheState.DOWNLOADING);
                        // The URI is marked downloading even when startDownload in this instance
                        // did not queue it, so a later terminal broadcast for it releases the
                        // count.
                        addDownloading(uri);
                        Intent bcIntent = new Intent();
                        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.DOWNLOADING");
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
                        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }
                }
            }
            if ("com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (currentCache || currentMap.isTracked(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.TO_PATH");

                        currentMap.setDownloaded(uri, true);
                        currentMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();

                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the URI is removed below, since isDownloading turns
                        // false once it is.
                        boolean applicable = currentCache || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        // Only counted downloads release the count, so a DOWNLOADED for a URI
                        // merely tracked by the map from another cache file leaves pendingCount
                        // unchanged.
                        if (applicable) {
                            --pendingCount;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, let the updater record it there
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.TO_PATH");
                        // Needs a cache filename, URI and path, all non-empty. A result for
                        // another cache file whose URI the current map also tracks was already
                        // applied above and is forwarded as well.
                        if ((viaAudioCacheFilename != null) && (!viaAudioCacheFilename.isEmpty())
                                && (uri != null) && (!uri.isEmpty()) && (path != null) && (!path.isEmpty())) {

                            Intent updaterIntent = new Intent("com.mivorio.dev241078.app226377.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast, AUTOPLAY and
                                // AUTOPLAY_INTENT included, are copied before KEY, PATH and
                                // AUDIO_CACHE_FILENAME are set.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev241078.app226377.extra.AUDIO_CACHE_FILENAME", viaAudioCacheFilename);
                            updaterIntent.putExtra("com.mivorio.dev241078.app226377.extra.KEY", uri);
                            updaterIntent.putExtra("com.mivorio.dev241078.app226377.extra.PATH", path);
                            // Started as a foreground service, like the saver in startSaver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev241078.app226377.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                    if ((uri != null) && (uri.length() > 0)) {
                        if (currentCache || currentMap.isTracked(uri)) {
                            // Missing byte counts default to 0, and both are cast to int because
                            // setProgress takes ints.
                            long progress = intent.getLongExtra("com.mivorio.dev241078.app226377.extra.PROGRESS_BYTES", 0);
                            long maxProgress = intent.getLongExtra("com.mivorio.dev241078.app226377.extra.TOTAL_BYTES", 0);
                            String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.TO_PATH");
                            Notification notification =
                                    getNotificationBuilder()
                                            .setContentText(
                                                    (filename != null)
                                                            ? baseName(filename)
                                                            : ""
                                            )
                                            .setProgress((int) maxProgress,
                                                    (int) progress,
                                                    false)
                                            .build();

                            // Same id as startForeground, so the foreground notification shows the
                            // file name and the bar.
                            notificationManager.notify(2131296314, notification);
                        }
                    }
                } else {
                    if ("com.mivorio.dev241078.app226377.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                        if ((uri != null) && (uri.length() > 0)) {
                            if (currentCache || currentMap.isTracked(uri)) {
                                // The status becomes CANCELLED for any matching URI, but the count
                                // is released only when the result names the current file or the
                                // URI is still downloading.
                                currentMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                                if (currentCache || isDownloading(uri)) {
                                    if (downloadingUris != null) {
                                        downloadingUris.remove(uri);
                                        if (downloadingUris.isEmpty()) {
                                            downloadingUris = null;
                                        }
                                    }
                                    --pendingCount;
                                    if (pendingCount <= 0) {
                                        pendingCount = 0;
                                        saveCurrent();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        if ("com.mivorio.dev241078.app226377.FileDownloader.broadcast.ERROR".equals(action)) {
                            final String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                            if ((uri != null) && (uri.length() > 0)) {
                                if (currentCache || currentMap.isTracked(uri)) {
                                    currentMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
                                    // A downloader message goes out in the FILE extra of the ERROR
                                    // broadcast, unlike broadcastErrorMessage, which uses
                                    // ERROR_MESSAGE; without a message, broadcastError sends FILE
                                    // as "".
                                    final String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE");
                                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                                        Intent bcIntent = new Intent();
                                        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.ERROR");
                                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILE", errorMessage);
                                        localBroadcastManager.sendBroadcast(bcIntent);
                                    } else {
                                        broadcastError();
                                    }
                                    if (currentCache || isDownloading(uri)) {
                                        if (downloadingUris != null) {
                                            downloadingUris.remove(uri);
                                            if (downloadingUris.isEmpty()) {
                                                downloadingUris = null;
                                            }
                                        }
                                        --pendingCount;
                                        if (pendingCount <= 0) {
                                            pendingCount = 0;
                                            saveCurrent();
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public final boolean isTracked(String uri) {
        if (currentMap != null) {
            return currentMap.isTracked(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (currentMap != null) {
            return currentMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no current map.
     */
    public final String getFilePath(String uri) {
        if (currentMap != null) {
            return currentMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() when there is no current map.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null) {
            return currentMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Opening the already-open file does nothing. With no file open yet, the new file takes over
     * the current map's entries. Otherwise the old file is registered, and saved unless its stored
     * file is still loading, before switching,
     * and its entries are not merged into the new file. filename must not be null.
     */
    public final void openFile(String filename) {

        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // First open: the file takes over whatever entries were collected before any file
                // was chosen.
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    setCurrentFile(filename, true);
                    return;
                }
                // The old map stays registered under its name, so reopening that file later takes
                // setCurrentFile's registered-map branch instead of reloading.
                registerCache(currentFile, currentMap);
                // The old map is saved unless its own load is still running and its stored file
                // exists; skipping then leaves that stored file unchanged. The save must start
                // before setCurrentFile replaces currentMap, because saveFile saves whatever map
                // is current.
                if (!currentFile.equals(loadingFile) || !getFileStreamPath(currentFile).exists()) {
                    saveFile(currentFile);
                }
            }

            // Also reached when currentMap is null after onDestroy, which skips registering and
            // saving the old file.
            setCurrentFile(filename, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id matches the one
        // getNotificationBuilder uses, and low importance with lights, vibration, badge and
        // lock-screen display off keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.notification_channel_name_background_service),
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map, so this only replaces a null or
        // AudioCacheMap.EMPTY map.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        // All receivers use LocalBroadcastManager, so they only see broadcasts sent inside this
        // process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev241078.app226377.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev241078.app226377.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev241078.app226377.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226377.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Save state is reset when its receiver is registered, so saver results can be
                // matched from then on; loadingFile is reset the same way below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev241078.app226377.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver receiver is already unregistered here, so this instance never receives the
        // confirmation of this last save and lastSavedTime is not updated.
        saveCurrent();

        // The map may stay in the static registry, so its listeners are cleared to stop it calling
        // into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent and its action must be non-null; with START_NOT_STICKY the system does not
     * restart the service with a null intent after killing it. START and SET_ITEM only start the
     * service, and SAVE_CACHE and LOAD_CACHE fall back to currentFile when no filename is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.mivorio.dev241078.app226377.AudioCache.action.START")) {
            if (action.equals("com.mivorio.dev241078.app226377.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                if (((filename == null) || (filename.length() == 0))
                    && (currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev241078.app226377.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED skips the save unless a status change came after the last
                // confirmed save.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveFile(filename);
                }
            } else {
                if (action.equals("com.mivorio.dev241078.app226377.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                    if (((filename == null) || (filename.length() == 0))
                        && (currentFile != null) && (currentFile.length() > 0)) {
                        filename = currentFile;
                    }
                    startLoader(filename);
                } else {
                    if (!action.equals("com.mivorio.dev241078.app226377.AudioCache.action.SET_ITEM")) {
                        if (action.equals("com.mivorio.dev241078.app226377.AudioCache.action.DOWNLOAD")) {
                            String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev241078.app226377.extra.OVERWRITE",
                                                false);
                            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev241078.app226377.extra.AUTOPLAY",
                                                false);
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                                "com.mivorio.dev241078.app226377.extra.AUTOPLAY_INTENT");
                            startDownload(uri, overwrite, autoplay, autoplayIntent);
                        } else {
                            if (action.equals("com.mivorio.dev241078.app226377.AudioCache.action.DELETE")) {
                               String uri = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FROM_URI");
                                deleteFromCache(uri);
                            }
                        }
                    }
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public final void setProgress2(String uri, int intProgress) {
        if (currentMap != null) {
            currentMap.setProgress(uri, intProgress);
        }
    }

    /**
     * Each status change stamps lastModifiedTime, so hasUnsavedChanges stays true until the saver
     * next confirms; the change is then broadcast as STATUS_CHANGE with the status name and the
     * URI in FILE, and passed on to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setItemStatus(String uri, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent bcIntent = new Intent();
            bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.STATUS_CHANGE");
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.STATUS", status.name());
            bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(bcIntent);
            if (listener != null) {
                listener.setItemStatus(uri, status);
            }
        }
    };

    /**
     * Only results for the file named in savingFile count; others are ignored. SAVED, CANCELLED
     * and ERROR each clear savingFile and start the load waiting in pendingFile, and only SAVED
     * stamps lastSavedTime. Example: a change at 5000 and a save confirmed at 6000 leave no
     * unsaved changes until the next status change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent bcIntent = new Intent();
                    bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.SAVED");
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", audioCacheFilename);
                    localBroadcastManager.sendBroadcast(bcIntent);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else {
                if ("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                    if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
                        broadcastCancelled(audioCacheFilename);
                        savingFile = "";
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                } else {
                    if ("com.mivorio.dev241078.app226377.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                        if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFile)) {
                            broadcastError();
                            savingFile = "";
                            if ((pendingFile != null) && (pendingFile.length() > 0)) {
                                startLoader(pendingFile);
                                pendingFile = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. With MERGE_AND_DELETE, LOADED goes to mergeCache,
     * FILE_NOT_FOUND flags the file and ERROR is dropped. Without it, LOADED counts only for the
     * file still current, and FILE_NOT_FOUND and ERROR only for the file in loadingFile; CANCELLED
     * is matched against loadingFile whatever the flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0)) {
                    boolean merge = intent.getBooleanExtra(
                            "com.mivorio.dev241078.app226377.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if (mergeCache(audioCacheFilename)) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                            // Returning here skips the plain-load branch; a false from mergeCache
                            // sends nothing.
                            return;
                        }
                    } else {
                        // A load finishing after openFile has switched to another file is dropped
                        // without a broadcast.
                        if (audioCacheFilename.equals(currentFile)) {
                            // Adopts the map now registered under the name, as setCurrentFile
                            // describes. The stamp below then marks the loaded contents as
                            // unsaved, so the next saveCurrent rewrites the file.
                            setCurrentFile(audioCacheFilename, true);
                            if (audioCacheFilename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(audioCacheFilename);
                            loadingFile = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                    if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFile))) {
                        broadcastCancelled(audioCacheFilename);
                        loadingFile = "";
                    }
                } else {
                    if ("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                        boolean merge = intent.getBooleanExtra(
                                "com.mivorio.dev241078.app226377.extra.MERGE_AND_DELETE", false);
                        if (merge) {
                            // Flagged so mergeAndDelete stops requesting this file; nothing is
                            // broadcast.
                            markNotFound(AudioCacheService.this, audioCacheFilename);
                        } else {
                            if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFile))) {
                                broadcastError();
                                loadingFile = "";
                            }
                        }
                    } else {
                        if ("com.mivorio.dev241078.app226377.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev241078.app226377.extra.FILENAME");
                            boolean merge = intent.getBooleanExtra(
                                    "com.mivorio.dev241078.app226377.extra.MERGE_AND_DELETE", false);
                            // Errors of merge loads are dropped without a broadcast.
                            if (!merge) {
                                if ((audioCacheFilename != null) && (audioCacheFilename.equals(loadingFile))) {
                                    broadcastError();
                                    loadingFile = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when a plain load becomes current or a merge succeeds; after a merge, FILENAME names
     * the file that was merged away, not currentFile.
     */
    final void broadcastLoaded(String audioCacheFilename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.LOADED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Generic error with FILE set to "", sent for failed saves and loads and for download errors
     * that carry no message.
     */
    final void broadcastError() {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILE", "");
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Sent for each DOWNLOADED from the downloader and each SAVED from the updater, with the
     * source URI and the stored path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also used by mapListener, which passes the map's action string as the URI.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev241078.app226377.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; carries the cache filename, not a URI.
     */
    final void broadcastCancelled(String audioCacheFilename) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.CANCELLED");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILENAME", audioCacheFilename);
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    /**
     * Carries the text in ERROR_MESSAGE and the URI in FILE; used for failed deletions.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent bcIntent = new Intent();
        bcIntent.setAction("com.mivorio.dev241078.app226377.AudioCache.broadcast.ERROR");
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.ERROR_MESSAGE", errorMessage);
        bcIntent.putExtra("com.mivorio.dev241078.app226377.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(bcIntent);
    }
}
