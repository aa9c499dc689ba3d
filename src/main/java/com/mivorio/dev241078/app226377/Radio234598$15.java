/*
 * Listens to a download for one AudioItem: status -3 or -1 stores the response HTML in the outer
 * lastBadHtml, other codes are ignored, and track stats go to showTrackDetails for that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234598$15 implements Downloader.DownloadListener {
	private final AudioItem item;

	Radio234598$15(Radio234598 caller, AudioItem item) {this.outer = caller; this.item = item;}

	final Radio234598 outer;

	@Override
	public final void onStatus(String html, int status) {
		if (status != -3 && status != -1) {
			return;
		}
		outer.lastBadHtml = html;
	}

	@Override
	public final void onTrackStats(TrackStats stats) {
		outer.showTrackDetails(item, stats);
	}
}
