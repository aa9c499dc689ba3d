/*
 * Stores the returned HTML in outer.lastBadHtml for download results -3 and -1, ignoring other
 * results, and passes track stats to outer.showTrackInfo with the item captured at construction.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Radio234606 outer;
	final AudioItem item;

	TrackInfoDownloadListener(final Radio234606 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStatus(final String lastDownloadHTML, final int downloadResult) {
		switch (downloadResult) {
		case -3:
		case -1:
			outer.lastBadHtml = lastDownloadHTML;
			break;
		}
	}

	@Override
	public final void onTrackStats(final TrackStats s) {
		outer.showTrackInfo(item, s);
	}
}
