/*
 * Download listener tied to one AudioItem: it keeps the page text for two status codes on the
 * owner and passes track statistics to owner.showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234616$15 implements Downloader.DownloadListener {
    final Radio234616 owner;
    final AudioItem item;

    Radio234616$15(final Radio234616 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(final String html, final int status) {
        // Only statuses -3 and -1 are recorded, each overwriting the last value; any other code is
        // ignored.
        switch (status) {
                case -3:
                case -1:
                    owner.lastBadHtml = html;
                    break;
        }
    }

    @Override
    public final void onTrackStats(final TrackStats stats) {
        owner.showTrackInfo(item, stats);
    }
}
