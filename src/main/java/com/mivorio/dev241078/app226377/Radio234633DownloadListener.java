/*
 * Receives downloader callbacks for one AudioItem, storing the status text for codes -3 and -1 in
 * the radio's lastBadHtml and passing track stats on to the radio's showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234633DownloadListener implements Downloader.DownloadListener {
    final Radio234633 radio;
    final AudioItem item;

    Radio234633DownloadListener(Radio234633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String text, int code) {
        // Only the text reported with codes -3 and -1 is kept
        switch(code) {
            case -3:
            case -1:
                // Other codes leave lastBadHtml alone, so it holds the text of the latest -3 or -1
                // report.
                this.radio.lastBadHtml = text;
            default:
        }
    }

    @Override
    public final void onTrackStats(TrackStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }
}
