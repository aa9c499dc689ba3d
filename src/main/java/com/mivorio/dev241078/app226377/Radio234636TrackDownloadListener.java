/*
 * Connects one Downloader run to a Radio234636. The owner keeps the page text of failed reads and
 * receives the parsed stats together with the item being looked up.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Passes Downloader results to the owning Radio234636 for one AudioItem.
 */
final class Radio234636TrackDownloadListener implements Downloader.DownloadListener {
    final Radio234636 owner;
    final AudioItem item;

    Radio234636TrackDownloadListener(Radio234636 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The second argument is a Downloader status, not an HTTP code: -1 means the page could not be
     * fetched and -3 that it held no figures.
     */
    @Override
    public final void onStatus(String badHtml, int httpStatus) {
        // Only codes -1 and -3 keep the returned HTML on owner.lastBadHtml; -2 and all other codes
        // are ignored.
        switch (httpStatus) {
            case -2:
                return;
            case -1:
            case -3:
                owner.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
