/*
 * TrackInfoListener for one AudioItem of a Radio234642. On a tag result, null included, it closes
 * dialog 3, clears trackInfoTask and pendingTrackItem, and fills the track-info fields from the
 * item and the tags. It then opens dialog 2 at the top of its scroll.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234642TrackInfoLoadListener implements TrackInfoListener {

	final Radio234642 owner;
	final AudioItem item;

	/**
	 * @param owner
	 * @param item
	 */
	Radio234642TrackInfoLoadListener(Radio234642 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	/** @see unnamed.TrackInfoListener#onTrackInfoLoaded(unnamed.TrackInfo) */
	public final void onTrackInfo(TrackInfo newInfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result sets artist, album and year to empty strings, so none of them is ever
		// null.
		if (newInfo != null) {
			final TrackInfo ti = newInfo;
			// The three tag fields are copied as given from the result.
			this.owner.trackInfoArtist = ti.artist;
			this.owner.trackInfoAlbum = ti.album;
			this.owner.trackInfoYear = ti.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Shoutcast is blank on this path in both cases.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.pendingTrackItem = null;
		// Here the views are refreshed only after every field is set.
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoScrollY = 0;
		// Every field above is set before this call, so the dialog opens on this item's values.
		this.owner.showDialog(2);
	}
}
