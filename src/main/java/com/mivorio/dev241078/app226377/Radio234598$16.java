/*
 * Handles track info for one AudioItem: it removes dialog 3, clears currentTask and pendingTrack,
 * fills the outer track-info fields and shows dialog 2. Title and description come from the item;
 * artist, album and year come from info, or are empty strings when info is null.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234598$16 implements TrackInfoListener {
	private final AudioItem item;

	Radio234598$16(Radio234598 caller, AudioItem item) {this.outer = caller; this.item = item;}

	final Radio234598 outer;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.currentTask = null;

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// The scroll position is reset so the dialog opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
		outer.showDialog(2);
	}
}
