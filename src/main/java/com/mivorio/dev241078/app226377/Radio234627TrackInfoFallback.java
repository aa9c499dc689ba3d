/*
 * Runnable that closes dialog 3 and clears the parent's current task and pending item. It then
 * fills the track-info fields from the item alone, with title and description kept and the rest
 * blanked, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows track info without metadata: only the item's title and description are filled in.
 */
final class Radio234627TrackInfoFallback implements Runnable {
	final Radio234627 parent;
	final AudioItem item;
	
	Radio234627TrackInfoFallback(Radio234627 parentIn, AudioItem itemIn) {
		parent = parentIn;
		item = itemIn;
	}

	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.currentTask = null;
		// Unlike Radio234627TrackInfoCallback, the view is refreshed before the fields are set.
		parent.pendingItem = null;
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";					
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.trackInfoScrollY = 0;
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
