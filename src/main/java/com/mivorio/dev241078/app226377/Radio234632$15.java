/*
 * Handles download callbacks for one audio item, keeping page text from some failed statuses and
 * passing track statistics to the activity's track display.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234632$15 implements Downloader.DownloadListener {
    final Radio234632 activity;
    final AudioItem item;

    Radio234632$15(Radio234632 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStatus(String html, int errorCode) {
        // Other codes leave lastBadHtml untouched, so it keeps the text from the latest -3 or -1
        // status.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }

    @Override
    public void onTrackStats(TrackStats trackStats) {
        activity.showTrackInfo(item, trackStats);
    }
}
