/*
 * TrackInfoListener for one audio item of a Radio234638. It handles a tag result or null alike: it
 * closes dialog 3, clears trackInfoTask and pendingItem, fills the track-info fields, and opens
 * dialog 2 scrolled to the top.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234638TrackInfoLoadedListener implements TrackInfoListener {
	final Radio234638 owner;
	final AudioItem audioItem;

	Radio234638TrackInfoLoadedListener(Radio234638 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are filled before
		// updateTrackInfoViews so the views show this item.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = audioItem.title;

		// Null track info still shows the dialog, with the item title and description and blank
		// artist, album and year.
		if (trackInfo != null) {
			// Copied as given, so a null artist, album or year inside a result stays null on the
			// owner.
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Shoutcast stays blank on this path, with or without tags.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
