/*
 * Callback interface for cache progress per track uri, with a nested listener for
 * CacheItem.CacheState changes.
 */
package unnamed;

import com.mivorio.dev241078.app226377.CacheItem;

/** What a cache holder offers its clients: the per-track progress kept with each cache item. */
public interface CacheCallback {

    void setProgress2(String uri, int progress);

    /** Told each time a cache item's state changes. */
    interface StatusListener {
        void setItemStatus(String uri, CacheItem.CacheState status);
    }
}
