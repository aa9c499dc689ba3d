/*
 * TrackInfoListener for one AudioItem of a Radio234639. On a tag result, null included, it closes
 * dialog 3 and clears trackInfoTask and pendingTrack. It fills the track-info fields from the item
 * and tags, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234639TrackInfoLoadListener
		implements 
			TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackInfo != null) {
			
			// Copied as given, so a null tag field stays null on the owner.
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Blank on this path in either case.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before dialog 2 opens so that the dialog sees the track-info state.
		outer.showingTrackInfo = true;
		outer.pendingTrack = null;
    	outer.showDialog(2);
	}
	
	Radio234639TrackInfoLoadListener(final Radio234639 listener, final AudioItem audioItem) {
		outer = listener;
		item = audioItem;
	}
	
	final Radio234639 outer;
	final AudioItem item;
}
