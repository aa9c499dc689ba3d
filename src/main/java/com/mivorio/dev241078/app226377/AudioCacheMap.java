/*
 * Keeps one record per URI in insertion order and moves the records to and from a JSON text file
 * in app-private storage. Every access to items happens under the map's own lock, while slow work
 * such as file I/O, listener calls and the old-file task runs outside it. save and load poll a
 * CacheTask between items, so either can stop early. A record stores only a file name, and that
 * name is always resolved inside getDirectory().
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AsyncFileTask;
import unnamed.CacheCallback;
import unnamed.CacheTask;

/**
 * The offline cache's items keyed by track URI, kept in a private file (JSON) by save and load.
 * Items hold the names of their files; the files live in one cache folder. Used from the main
 * thread and the saver's, loader's and updater's worker threads, hence synchronized.
 */
public class AudioCacheMap {

    /** Told when the map has deleted a file it no longer uses; action is the item's URI. */
    public interface Listener {
        void onFinished(String action, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener mapListener;
    public CacheCallback.StatusListener statusListener;
    /**
     * LinkedHashMap keeps insertion order, so save writes items in the order they were first
     * tracked; guarded by this.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    /** The app's own folder on external storage (Android/data/PACKAGE/cache/audio): no permission needed. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev241078.app226377/cache/audio").getPath();
    }

    /**
     * Creates and inserts a blank item for an unknown URI; every caller holds the lock, because
     * the map itself is not synchronized.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() and, unlike item(), nothing is inserted.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * The path in the cache folder of a tracked URI's file, or of a file name; "" when the item has
     * no file.
     */
    public synchronized String getFilePath(String uriOrName) {
        CacheItem item = items.get(uriOrName);
        // A tracked key yields its item's file name, and any other argument is taken as a file
        // name itself, so an untracked URI is treated as a name.
        String name = item != null ? item.fileName : uriOrName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Stores the file's name; a different file the item had before is deleted and reported. */
    public void setFilePath(final String uri, String path) {
        final String oldPath;
        synchronized (this) {
            oldPath = getFilePath(uri);
            // Only the last path segment is kept: a path in another folder, such as /x/y/a.mp3, is
            // later resolved as a.mp3 inside getDirectory().
            item(uri).fileName = new File(path).getName();
        }
        // Runs outside the lock. The old path is handed on only when there was one, the new name
        // differs from it, and the old file still exists; setting the same name twice does
        // nothing.
        if (oldPath.length() > 0 && !oldPath.equals(getFilePath(uri)) && new File(oldPath).exists()) {
            new AsyncFileTask(new AsyncFileTask.Callback() {
                @Override
                public void onResult(boolean success) {
                    if (mapListener != null) {
                        mapListener.onFinished(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** A path in the cache folder that no file uses yet, named after the URI. */
    public String createTempPath(String uri) {
        // The hash prefix keeps apart URIs that would get the same guessed file name, unless their
        // hashes also match.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        // On a clash a counter prefix is tried: a taken name N gives 1_N, then 2_N, and so on
        // until a name is free; no file is created here.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            item(uri).state = status;
        }
        // Read once into a local so that a concurrent change of the field cannot null it between
        // the check and the call; the listener runs outside the lock.
        CacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.setItemStatus(uri, status);
        }
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** Takes over other's items; where both hold a URI, other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Other's entries are copied under other's lock and then added under this lock, so the
            // two locks are never held together. The CacheItem objects are shared, not cloned.
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /** Writes the items to the private file filename; a cancelled task leaves the file as it was. */
    public void save(Context context, String filename, CacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock so it is one consistent snapshot; the file is
            // written after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task.isCancelled()) {
                        // Returning before openFileOutput means a cancelled save never truncates
                        // the existing file.
                        return;
                    }
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("downloaded", item.downloaded)
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Adds the items saved in the private file filename; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename, CacheTask task) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory, 8 KiB at a time, before it is parsed.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // Cancellation is checked before each key; a cancelled load keeps the items added so
            // far.
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !task.isCancelled(); ) {
                String uri = keys.next();
                JSONObject saved = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
                item.downloaded = saved.getBoolean("downloaded");
                item.fileName = saved.getString("fileName");
                item.progress = saved.getInt("progress");
                // Each item goes in under the lock on its own, so other threads may see a partly
                // loaded map; a URI that is already present is replaced.
                synchronized (this) {
                    items.put(uri, item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
