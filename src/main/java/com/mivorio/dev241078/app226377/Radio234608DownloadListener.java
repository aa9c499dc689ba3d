/*
 * Forwards download callbacks for one AudioItem to the Radio234608 activity: track stats go to
 * showTrackInfo, and for status codes -1 and -3 the response text is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234608DownloadListener implements Downloader.DownloadListener {

    final Radio234608 outer;
    final AudioItem item;

    Radio234608DownloadListener(Radio234608 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus(String response, int statusErrorCode) {
        // Codes 0, -2, -4, -5 and any unlisted code have no effect.
        switch (statusErrorCode) {
            case 0:
            case -2:
            case -5:
            case -4:
                break;

            case -3:
            case -1:
                outer.lastBadHtml = response;
                break;
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats) {
        outer.showTrackInfo(item, trackStats);
    }
}
