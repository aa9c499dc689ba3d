/*
 * Fills the outer track-info fields from the item and the loaded TrackInfo, clears currentTask and
 * the scroll position, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoLoadListener implements TrackInfoListener {

	final Radio234606 outer;
	final AudioItem item;

	TrackInfoLoadListener(final Radio234606 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo data) {
		outer.removeDialog(3);
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year rather than
		// nulls.
		if (data != null) {
			outer.trackInfoArtist = data.artist;
			outer.trackInfoAlbum = data.album;
			outer.trackInfoYear = data.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.currentTask = null;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}
}
