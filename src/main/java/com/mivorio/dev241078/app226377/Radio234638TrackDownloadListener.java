/*
 * Downloader listener for one audio item of a Radio234638. Statuses -1 (page not fetched) and -3
 * (no figures in it) keep the page text on the owner, and parsed stats go to showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Receives download callbacks for one audio item and passes the results to the owning activity.
 */
final class Radio234638TrackDownloadListener implements Downloader.DownloadListener {
	final Radio234638 owner;
	final AudioItem audioItem;

	Radio234638TrackDownloadListener(Radio234638 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStatus(String html, int urlCode) {
		// Only codes -3 and -1 store the page. Any other code leaves the previous lastBadHtml
		// unchanged.
		if (urlCode == -3
				|| urlCode == -1)
			owner.lastBadHtml = html;
	}

	@Override
	public final void onTrackStats(TrackStats trackStats) {
		// Paired with the item captured at construction.
		owner.showTrackInfo(audioItem, trackStats);
	}
}
