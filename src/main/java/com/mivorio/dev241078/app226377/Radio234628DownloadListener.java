/*
 * Passes download results for one audio item to its Radio234628 owner, which keeps the HTML of
 * some failed statuses and shows the item's track stats.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/** Receives the results of a download for the given audio item. */
final class Radio234628DownloadListener implements Downloader.DownloadListener {
    final Radio234628 owner;
    final AudioItem item;

    Radio234628DownloadListener(Radio234628 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int failCode) {
        // Other fail codes leave lastBadHtml as it was, so it keeps the last matching page.
        if(failCode == -3 ||
           failCode == -1) {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats) {
        owner.showTrackInfo(item, trackStats);
    }
}
