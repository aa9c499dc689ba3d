/*
 * Runnable that closes dialog 3, clears the pending track-info task and item, and fills the
 * track-info fields with the item's title and description. It sets the artist, album, year and
 * shoutcast fields to blanks, resets scrolling, then shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows the track info dialog with only the item's title and
 * description.
 */
final class Radio234599$17 implements Runnable {
	final Radio234599 radio;
	final AudioItem item;

	Radio234599$17(final Radio234599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override 
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
