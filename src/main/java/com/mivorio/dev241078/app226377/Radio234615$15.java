/*
 * Download listener bound to one Radio234615 and one AudioItem. onStatus stores the content in
 * lastBadHtml for statuses -3 and -1 only, and onTrackStats passes the stats with the item to
 * showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234615$15 implements Downloader.DownloadListener {
    final Radio234615 radio;
    final AudioItem item;

    Radio234615$15(Radio234615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String content, int status) {
        // Keep the content returned for a status of -3 or -1
        if ((status == -3) || (status == -1)) {
            this.radio.lastBadHtml = content;
        }
    }

    @Override
    public final void onTrackStats(TrackStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }
}
