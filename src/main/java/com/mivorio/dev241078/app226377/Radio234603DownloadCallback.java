/*
 * Passes download events to the owning Radio234603: track stats go to showTrackInfo with the
 * stored item, and status reports can keep their page.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234603DownloadCallback implements Downloader.DownloadListener {
    final Radio234603 owner;
    final AudioItem item;
    
    Radio234603DownloadCallback(Radio234603 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
    }

    @Override
    public final void onTrackStats(TrackStats stats) {
        this.owner.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Only these two failure codes keep the returned page
        if((code == -3) || (code == -1)) this.owner.lastBadHtml = html;
    }
}
