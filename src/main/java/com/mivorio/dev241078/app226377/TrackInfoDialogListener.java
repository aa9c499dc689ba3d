/*
 * Callback for loaded track info: it removes dialog 3 on the owner, resets its track-info fields,
 * and fills them from the AudioItem and the result. Artist, album and year become empty strings
 * when the result is null, and the shoutcast field is always cleared. It then fetches extra info,
 * refreshes the dialog and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Radio234620 owner;
	final AudioItem item;

	TrackInfoDialogListener(Radio234620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fetchExtraTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.refreshTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
