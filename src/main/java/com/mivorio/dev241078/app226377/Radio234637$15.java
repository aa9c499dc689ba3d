/*
 * Handles download callbacks for one AudioItem. It keeps the received HTML on the activity only
 * when the status is -3 or -1, and it opens the track info dialog when stats arrive.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234637$15 implements Downloader.DownloadListener {
    final Radio234637 radio;
    final AudioItem item;

    Radio234637$15(Radio234637 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }
    
    @Override
    public final void onStatus(String receivedHTML, int status) {
        // Any other status returns early, so lastBadHtml keeps its earlier value.
        if (status != -3 && status != -1) {
            return;
        }
        radio.lastBadHtml = receivedHTML;
    }

    @Override
    public final void onTrackStats(TrackStats stats) {
        radio.showTrackInfoDialog(item, stats);
    }
}
