/*
 * Download listener tied to one parent and audio item: it stores the HTML of responses reported
 * with content length -3 or -1 on the parent as lastBadHtml, and passes track stats to the parent
 * for that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class ItemDownloadListener implements Downloader.DownloadListener {
	ItemDownloadListener(Radio234627 parentIn, AudioItem itemIn) {
		parent = parentIn;
		item = itemIn;
	}

	final Radio234627 parent;
	final AudioItem item;
	
	@Override
	public final void onStatus(String html, int contentLength) {
		if ((contentLength == -3) ||
				(contentLength == -1))
			parent.lastBadHtml = html;
	}

	@Override
	public final void onTrackStats(TrackStats stats) {
		parent.showTrackInfo(item, stats);
	}
}
