/*
 * Shows track info for one AudioItem without a TrackInfo: it removes dialog 3, sets the title and
 * description from the item, clears the artist, album, year and Shoutcast fields, and shows dialog
 * 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234630$17 implements Runnable {
	final Radio234630 this$0;
	final AudioItem val$item;

	Radio234630$17(Radio234630 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio234630.access$6900(this.this$0);
		Radio234630.access$7200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio234630.access$6700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
