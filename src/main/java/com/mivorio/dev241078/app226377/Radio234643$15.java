/*
 * Listener for one AudioItem's download that keeps the HTML text from status codes -3 and -1 in
 * the outer object's lastBadHtml, and passes track statistics along with the item to
 * showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234643$15 implements Downloader.DownloadListener
{
    final AudioItem item;
    final Radio234643 outer;

    Radio234643$15(final Radio234643 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onStatus(final String lastBadHTML, final int statusCode) {
        switch (statusCode) {
            // Every other status code is ignored.
            default: {
                break;
            }
            case -3:
            case -1: {
                this.outer.lastBadHtml = lastBadHTML;
            }
        }
    }

    @Override
	public final void onTrackStats(final TrackStats trackStats) {
        this.outer.showTrackInfo(this.item, trackStats);
    }
}
