/*
 * Downloader listener tying one AudioItem to a Radio234639. Parsed stats go to showTrackInfo with
 * that item, and the page text of status -1 or -3 is kept as lastBadHtml.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234639TrackDownloadListener
		implements Downloader.DownloadListener {

	@Override
    public final void onTrackStats(TrackStats trackStats) {
		// Forwards the stats together with the item captured when the download started.
		outer.showTrackInfo(item, trackStats);
	}

	@Override
	public final void onStatus(String html, int connectionLossState) {
		// Only states -3 and -1 keep the HTML. Any other failure is ignored.
		switch (connectionLossState) {
			case -3:
			case -1:
				// Overwrites any page kept from an earlier failed read.
				outer.lastBadHtml = html;
				break;
		}
	}
	
	Radio234639TrackDownloadListener(final Radio234639 listener, final AudioItem audioItem) {
		outer = listener;
		item = audioItem;
	}
	
	final Radio234639 outer;

	final AudioItem item;
}
