/*
 * Holds one radio and one item fixed at construction. Each onTrackStats call is passed to
 * radio.showTrackInfo with that item, and for every code except the two it checks, onStatus leaves
 * radio.lastHtml untouched.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Forwards download results for one item to the radio.
 */
final class Radio234618TrackDownloadListener implements Downloader.DownloadListener {
	final Radio234618 radio;
	final AudioItem item;
	
	Radio234618TrackDownloadListener(Radio234618 radio, 
		AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String html, int error) {
		// Only error codes -3 and -1 record the returned HTML. All other codes are ignored.
		if (error != -3 && error != -1) {
			return;
		}
		radio.lastHtml = html;
	}
	
	@Override
	public final void onTrackStats(TrackStats stats) {
		radio.showTrackInfo(item, stats);
	}
}
