/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills Radio234630's trackInfo fields
 * from the item and the TrackInfo, and then shows dialog 2. A null TrackInfo leaves the artist,
 * album and year empty, while the title and description always come from the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234630$16 implements TrackInfoListener {
	final Radio234630 this$0;
	final AudioItem val$item;

	Radio234630$16(Radio234630 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio234630.access$6900(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both paths, so a value from an earlier track is never
		// shown.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio234630.access$6700(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio234630.access$7200(this.this$0);
		this.this$0.showDialog(2);
	}
}
