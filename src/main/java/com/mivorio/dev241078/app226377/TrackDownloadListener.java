/*
 * Download callback tied to one Radio234600 and AudioItem: it stores the HTML from status codes -3
 * or -1 in radio.lastBadHtml and passes track stats to radio.showTrackInfo for the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class TrackDownloadListener implements Downloader.DownloadListener {

    TrackDownloadListener(Radio234600 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1)
            radio.lastBadHtml = html;
    }

    @Override
    public final void onTrackStats(TrackStats stats) {
        radio.showTrackInfo(item, stats);
    }

    final Radio234600 radio;
    final AudioItem item;
}
