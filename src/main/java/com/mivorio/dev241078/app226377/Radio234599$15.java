package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Keeps the message of a failed download for the error codes -3
 * and -1, and shows the downloaded track stats for the item.
 */
final class Radio234599$15 implements Downloader.DownloadListener {
	final Radio234599 radio;
	final AudioItem item;

	Radio234599$15(final Radio234599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(final String message, final int errorCode) {
		// Any other error code is dropped without recording its message.
		switch(errorCode) {
		case -3: 
		case -1: {
			radio.lastBadHtml = message;
			break;
		}
		}
		
	}

	@Override
	public final void onTrackStats(final TrackStats trackStats) {
		radio.showTrackInfo(item, trackStats);
	}

}
