package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Radio234642 owner;
	final AudioItem item;

	/**
	 * @param owner
	 * @param item
	 */
	TrackInfoLoadListener(Radio234642 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	/** @see unnamed.TrackInfoListener#onTrackInfoLoaded(unnamed.TrackInfo) */
	public final void onTrackInfoLoaded(TrackInfo newInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, so none of them is ever
		// null.
		if (newInfo != null) {
			final TrackInfo ti = newInfo;
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfo();
		// Here the views are refreshed only after every field is set.
		this.owner.showingTrackInfo = true;
		this.owner.updateTrackInfoViews();
		this.owner.showDialog(2);
	}
}
