/*
 * Fills the activity's track info fields from the item alone, leaving artist, album, year and
 * shoutcast blank, then closes dialog 3 and shows dialog 2, with the same effect as a null result
 * in Radio234612$16.
 */
package com.mivorio.dev241078.app226377;

final class Radio234612$17 implements Runnable {

	final Radio234612 radio;
    final AudioItem item;
	
	Radio234612$17(Radio234612 activity, AudioItem item ) {
		radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
	    radio.removeDialog(3);						    	        
	    radio.infoTask = null;
	    radio.pendingItem = null;	   			
	    radio.trackInfoTitle = item.title;
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top.
		radio.trackInfoScrollY = 0;							
		radio.showingTrackInfo = true;
		radio.showDialog(2);		    	
	}
}
