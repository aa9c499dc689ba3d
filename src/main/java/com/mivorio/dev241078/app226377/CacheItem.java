/*
 * Holds one track's cache record as plain public fields that callers read and set directly. A new
 * record starts in state NONE, not downloaded, with an empty file name and progress 0.
 */
package com.mivorio.dev241078.app226377;

/**
 * One track in the offline cache: its state, whether its file is downloaded, the file's name in the
 * cache folder, and the playback progress kept for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The name of the file inside the cache folder; AudioCacheMap.getFilePath gives its path. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
