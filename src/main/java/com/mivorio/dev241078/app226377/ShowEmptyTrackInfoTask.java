/*
 * Runnable that fills the owner's track-info fields from one audio item, taking only its title and
 * description and blanking the rest, then removes one owner dialog and shows another.
 */
package com.mivorio.dev241078.app226377;

final class ShowEmptyTrackInfoTask implements Runnable {
	final Radio234638 owner;
	final AudioItem audioItem;

	ShowEmptyTrackInfoTask(Radio234638 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Clears the owner's pending task and item before the new info is shown.
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// Scroll resets to the top so the dialog starts at the beginning.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
