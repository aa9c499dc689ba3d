/*
 * Receives a TrackInfo result for one AudioItem and dismisses dialog 3. It then fills the radio's
 * info fields, with title and description from the item, and artist, album and year from the info,
 * or empty when it is null, before showing dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio234618 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio234618 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.infoTitle = item.title;
		if (info != null) {
			radio.infoArtist = info.artist;
			radio.infoAlbum = info.album;
			radio.infoYear = info.year;
		}
		else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}

		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
