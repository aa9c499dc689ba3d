/*
 * Takes one lookup result for the item given at construction and moves parent from dialog 3 to
 * dialog 2. It clears currentTask, writes title and description from the item and artist, album
 * and year from the result, and always empties shoutcast. pendingItem is cleared last, just before
 * showDialog(2).
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Fills the track info dialog from looked-up metadata. A null result leaves artist, album and year
 * empty.
 */
final class Radio234627TrackInfoCallback implements TrackInfoListener {
	final Radio234627 parent;
	final AudioItem item;
	
	Radio234627TrackInfoCallback(Radio234627 parentIn, AudioItem itemIn) {
		parent = parentIn;
		item = itemIn;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		parent.removeDialog(3);
		parent.currentTask = null;
		// The fields are set before refreshTrackInfoView and showDialog so the dialog shows the
		// new values.
		parent.trackInfoTitle = item.title;
		if (trackInfo != null) {
			// Copied as given, so a result with a null field leaves that field null instead of
			// empty.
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
		parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true; 
		parent.pendingItem = null;
		parent.showDialog(2);
	}

}
