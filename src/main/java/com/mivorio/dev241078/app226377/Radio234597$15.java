/*
 * Forwards download callbacks for one AudioItem to its Radio234597, passing each TrackStats to
 * access$4800 together with that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234597$15 implements Downloader.DownloadListener {
	final Radio234597 this$0;
	final AudioItem val$item;

	Radio234597$15(Radio234597 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 store the HTML; any other status changes nothing, so lastBadHtml
		// keeps the last value stored.
		switch (status) {
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			return;
		}
	}

	@Override
	public final void onTrackStats(TrackStats stats) {
		Radio234597.access$4800(this$0, val$item, stats);
	}
}
