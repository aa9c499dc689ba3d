/*
 * Downloader listener tying one AudioItem to a Radio234631. Parsed stats go to the owner's
 * showTrackInfo together with that item. The page text of a failed status-page read is kept on the
 * owner.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234631TrackDownloadListener implements Downloader.DownloadListener {
    final AudioItem track;
    Radio234631TrackDownloadListener(final Radio234631 radio, AudioItem item) {
        super();
        owner = radio;
        track = item;
    }

    @Override
    public final void onStatus(String html, int errCode) {
        // Codes -3 and -1 keep the returned HTML on the owner as lastBadHtml. Every other code,
        // including 0, is ignored.
        switch (errCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            return;
        case -2:
        case 0:
        default:
            return;
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats) {
        // The item is the one captured at construction, so the stats are always paired with their
        // own track.
        owner.showTrackInfo(track, trackStats);
    }

    final Radio234631 owner;
}
