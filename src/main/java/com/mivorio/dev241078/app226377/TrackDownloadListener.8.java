package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.TrackStatsDownloader;

final class TrackDownloadListener
		implements TrackStatsDownloader.DownloadListener {

	@Override
    public final void onTrackStatsLoaded(TrackStats trackStats) {
		// Forwards the stats together with the item captured when the download started.
		Radio234639.access$4800(outer, item, trackStats);
	}

	@Override
	public final void onFailure(String html, int connectionLossState) {
		// Only states -3 and -1 keep the HTML. Any other failure is ignored.
		switch (connectionLossState) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
		}
	}
	
	TrackDownloadListener(final Radio234639 listener, final AudioItem audioItem) {
		outer = listener;
		item = audioItem;
	}
	
	final Radio234639 outer;

	final AudioItem item;
}
