/*
 * Tied to one owner and one item at construction. onTrackStats passes that item with each
 * statistics update to owner.showTrackInfo. For any other result code, onResult leaves
 * owner.lastBadHtml as it was, so it keeps the last -3 or -1 html.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Forwards track stats to the owner and keeps the returned HTML only for result codes -3 and -1.
 */
final class Radio234620TrackDownloadListener implements Downloader.DownloadListener {
	final Radio234620 owner;
	final AudioItem item;

	Radio234620TrackDownloadListener(Radio234620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(String html, int resultCode) {
		if ((resultCode == -3) || (resultCode == -1)) {
			this.owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackStats(TrackStats stats) {
		this.owner.showTrackInfo(this.item, stats);
	}
}
