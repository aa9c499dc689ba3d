/*
 * Completion callback for the AsyncFileTask that mergeCache starts on a merged cache's stored
 * file; it keeps the service and path but ignores the result.
 */
package com.mivorio.dev241078.app226377;

import unnamed.AsyncFileTask;

final class CacheCleanupCallback
        implements AsyncFileTask.Callback {

        final AudioCacheService service;
        final String path;

        CacheCleanupCallback(AudioCacheService service, String path) {
            this.service = service;
            this.path = path;
        }

        @Override
        public final void onResult(boolean success) {
        }
    }
