/*
 * Receives download callbacks for one AudioItem on behalf of a Radio234610. It keeps the received
 * text in the radio's lastBadHtml for result codes -3 and -1, and hands the final track stats to
 * the radio's showTrackInfo together with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class DownloadTrackListener implements Downloader.DownloadListener {
    
    final Radio234610 radio;
    final AudioItem item;
    
    DownloadTrackListener(Radio234610 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String htmlToLog, int resultCode) {
        // Only these two result codes keep the received text
        if (resultCode != -3 && resultCode != -1) {
            return;
        }
        // Overwrites any earlier text, while other codes leave the last kept text in place.
        radio.lastBadHtml = htmlToLog;
    }

    @Override
    public final void onTrackStats(TrackStats finalStatsToLog) {
        radio.showTrackInfo(item, finalStatsToLog);
    }
    
}
