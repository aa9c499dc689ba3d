/*
 * Listens to a Downloader for one activity and audio item: messages with status code -3 or -1 are
 * stored in the activity's lastBadHtml, and track stats open the track info dialog for the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234612$15 implements Downloader.DownloadListener {

	final Radio234612 radio;
    final AudioItem item;
	
	Radio234612$15(Radio234612 activity,
			AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onStatus(String message, int statusCode) {
	    // Any other status code is ignored and leaves lastBadHtml unchanged.
	    if (statusCode != -3 && statusCode != -1) {
	    	return;
	    }
	    radio.lastBadHtml = message;
	}
	
	@Override
	public final void onTrackStats(TrackStats stats) {
		radio.showTrackInfoDialog(item, stats);
    }	
}
