/*
 * Fills the track-info fields of a Radio234597 from a TrackInfo result for one AudioItem, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234597$16 implements TrackInfoListener {
	final Radio234597 this$0;
	final AudioItem val$item;

	Radio234597$16(Radio234597 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Radio234597.access$6900(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so no values from an earlier track remain.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio234597.access$6700(this$0);
		// Here showingTrackInfo is set before access$7200 runs, while Radio234597$17 calls
		// access$7200 first.
		this$0.showingTrackInfo = true;
		Radio234597.access$7200(this$0);
		this$0.showDialog(2);
	}
}
