/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3,
 * clearing currentTask and pendingTrack, blanking the other track-info fields and resetting the
 * scroll position.
 */
package com.mivorio.dev241078.app226377;

final class Radio234598$17 implements Runnable {
	private final AudioItem item;

	Radio234598$17(Radio234598 caller, AudioItem item) {this.outer = caller; this.item = item;}

	final Radio234598 outer;

	@Override
	public final void run() {
    	outer.removeDialog(3);
    	outer.currentTask = null;
    	outer.pendingTrack = null;
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
}
