/*
 * Fills the owner's track-info fields when a lookup finishes, closing dialog 3 and opening dialog
 * 2 for the audio item captured at construction.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234601$16 implements TrackInfoListener {
	final Radio234601 owner;
	final AudioItem item;

	Radio234601$16(Radio234601 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.mTrackInfoTask = null;
		this.owner.mTrackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so nothing
		// from an earlier track is shown.
		if (info != null) {
			this.owner.mTrackInfoArtist = info.artist;
			this.owner.mTrackInfoAlbum = info.album;
			this.owner.mTrackInfoYear = info.year;
		} else {
			this.owner.mTrackInfoArtist = "";
			this.owner.mTrackInfoAlbum = "";
			this.owner.mTrackInfoYear = "";
		}
		this.owner.mTrackInfoShoutcast = "";
		this.owner.mTrackInfoDescription = item.description;
		// Scroll position resets to the top for each new track.
		this.owner.mTrackInfoScrollY = 0;
		this.owner.mShowingTrackInfo = true;
		this.owner.mGettingTrackInfo = null;
		this.owner.showDialog(2);
	}
}
