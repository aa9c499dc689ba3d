/*
 * Passes a downloader's callbacks back to the owning Radio234601, pairing track statistics with
 * the audio item captured at construction.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234601$15 implements Downloader.DownloadListener {
	final Radio234601 owner;
	final AudioItem item;

	Radio234601$15(Radio234601 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onStatus(String badHtml, int what) {
		// Any status other than -1 or -3 returns early, so the stored HTML keeps its previous
		// value.
		if ((what != -1) && (what != -3)) return;
		this.owner.mLastBadSevenHtml = badHtml;
	}

	@Override
	public final void onTrackStats(TrackStats trackStats) {
		this.owner.showTrackInfo(item, trackStats);
	}
}
