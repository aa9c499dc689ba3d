/*
 * Listens to a download for one item: it keeps the HTML reported with status codes -3 or -1 on the
 * radio, and passes track stats to showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234626$15 implements Downloader.DownloadListener {
	Radio234626$15(Radio234626 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio234626 radio;
	final AudioItem item;

	@Override
	public final void onStatus(String lastHtml, int statusCode) {
		// Other codes leave lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1)
			radio.lastBadHtml = lastHtml;
	}

	@Override
	public final void onTrackStats(TrackStats stats) {
		radio.showTrackInfo(item, stats);
	}
}
