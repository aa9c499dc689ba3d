package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Fills the track info dialog from looked-up metadata. A null result leaves artist, album and year
 * empty.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Radio234627 parent;
	final AudioItem item;
	
	TrackInfoCallback(Radio234627 parentIn, AudioItem itemIn) {
		parent = parentIn;
		item = itemIn;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		parent.removeDialog(3);
		parent.clearLoadingState();
		// The fields are set before refreshTrackInfoView and showDialog so the dialog shows the
		// new values.
		parent.trackInfoTitle = item.title;
		if (trackInfo != null) {
			parent.trackInfoArtist = trackInfo.artist;					
			parent.trackInfoAlbum = trackInfo.album;
			parent.trackInfoYear = trackInfo.year;				
		}
		else {
			parent.trackInfoArtist = "";					
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = ""; 
		parent.trackInfoDescription = item.description;
		parent.fillTrackInfoFields();
		parent.showingTrackInfo = true; 
		Radio234627.refreshTrackInfoView(parent);
		parent.showDialog(2);
	}

}
