package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Fills the track info dialog with the item and the looked-up
 * track info, or with blanks when there is none, and shows it.
 */
final class Radio234599$16 implements TrackInfoListener {
	final Radio234599 radio;
	final AudioItem item;

	Radio234599$16(final Radio234599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 and the progress are removed before dialog 2 is shown, whether or not info was
		// found.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// Blanks overwrite values left from an earlier track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// Set before the menu update so the menu reflects the shown dialog.
		radio.showingTrackInfo = true;
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);

	}

}
