/*
 * Runnable that dismisses dialog 3, clears the radio's pending track-info request and fills its
 * info fields from the item alone, blanking the rest, then shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class TrackInfoFallback implements Runnable {
	final Radio234618 radio;
	final AudioItem item;

	TrackInfoFallback(Radio234618 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingItem = null;
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingInfo = true;
		radio.showDialog(2);
	}
}
