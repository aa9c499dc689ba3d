/*
 * Runnable that opens dialog 2 on a Radio234642 for an item without any tag lookup. It closes
 * dialog 3, clears trackInfoTask and pendingTrackItem, resets scrolling, and fills only title and
 * description, blanking the rest.
 */
package com.mivorio.dev241078.app226377;

final class Radio234642ShowTrackInfoTask implements Runnable {
	final Radio234642 owner;
	final AudioItem item;

	Radio234642ShowTrackInfoTask(Radio234642 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	/** @see Runnable#run() */
	public final void run() {
		// Unlike TrackInfoLoadListener, the views are refreshed right after the reset, before the
		// fields are filled and showingTrackInfo is set.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoScrollY = 0;
		// Only title and description come from the item; the other fields are blanked.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.pendingTrackItem = null;
		// Set just before showDialog(2), so the flag holds when the dialog opens.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
