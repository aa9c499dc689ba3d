package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoRequest;

/**
 * Passes TrackInfoRequest results to the owning Radio234636 for one AudioItem.
 */
final class TrackDownloadListener implements TrackInfoRequest.Listener {
    final Radio234636 owner;
    final AudioItem item;

    TrackDownloadListener(Radio234636 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int httpStatus) {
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
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
}
