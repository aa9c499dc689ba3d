/*
 * Forwards download callbacks for one audio item to Radio234635. Status codes -3 and -1 store
 * their message as lastErrorMessage, other codes are ignored, and statistics go to
 * handleTrackStats together with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234635$15 implements Downloader.DownloadListener {

    final Radio234635 radio;

    final AudioItem item;

    Radio234635$15(final Radio234635 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String message, final int status) {
        switch (status) {
            case -3:
            case -1:
                this.radio.lastErrorMessage = message;
                break;
        }
    }

    @Override
    public final void onStats(final TrackStats trackStats) {
        Radio234635.handleTrackStats(this.radio, this.item, trackStats);
    }
}
