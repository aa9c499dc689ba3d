/*
 * Shows dialog 2 for one AudioItem using only its title and description, leaving artist, album,
 * year and the Shoutcast field empty.
 */
package com.mivorio.dev241078.app226377;

final class Radio234597$17 implements Runnable {
	final Radio234597 this$0;
	final AudioItem val$item;

	Radio234597$17(Radio234597 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio234597.access$6900(this$0);
		Radio234597.access$7200(this$0);
		// Every field is assigned, so nothing from a previously shown track can carry over into
		// this dialog.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio234597.access$6700(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
