/*
 * Listens to one track's download for the owner, keeping the HTML reported with status codes -1 or
 * -3 in lastBadHtml and passing track statistics to showTrackInfo with the captured track.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234604$15 implements Downloader.DownloadListener {
    Radio234604$15(Radio234604 owner, AudioItem track) { 
    	super(); 
        this.owner = owner;
        this.track = track;
    }

    @Override
	public final void onStatus(String html, int httpStatusCode) {
		if(httpStatusCode == -1 || httpStatusCode == -3) {
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackStats(final TrackStats trackStats) {
		owner.showTrackInfo(track, trackStats);
	}

	final Radio234604 owner;
	final AudioItem track;
}
