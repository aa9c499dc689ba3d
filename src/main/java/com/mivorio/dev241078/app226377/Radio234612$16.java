/*
 * Handles the arrival of track info for one item: it closes dialog 3, clears infoTask and
 * pendingItem, fills the activity's track info fields from the item and the result, resets the
 * scroll, and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234612$16 implements TrackInfoListener {

	final Radio234612 radio;
    final AudioItem item;
	
	Radio234612$16(Radio234612 activity,
			AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    radio.removeDialog(3);						    	        
	    radio.infoTask = null;
	    radio.trackInfoTitle = item.title;
	    // A null result blanks artist, album and year, so the dialog does not show values left
	    // over from an earlier track.
	    if (info != null) {
		    radio.trackInfoArtist = info.artist;
		    radio.trackInfoAlbum = info.album;
		    radio.trackInfoYear = info.year;
	    } else {
		    radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
	    radio.pendingItem = null;
	    radio.showDialog(2);		    
	}
}
