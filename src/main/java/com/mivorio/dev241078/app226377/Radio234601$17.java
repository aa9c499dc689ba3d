/*
 * Opens the track-info dialog without any looked-up details, closing dialog 3 and clearing the
 * pending task first.
 */
package com.mivorio.dev241078.app226377;

final class Radio234601$17 implements Runnable {
	final Radio234601 owner;
	final AudioItem item;

	Radio234601$17(Radio234601 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.mTrackInfoTask = null;
		this.owner.mGettingTrackInfo = null;
		this.owner.mTrackInfoTitle = item.title;
		// These match the null-info case of Radio234601$16, so only the item's title and
		// description appear.
		this.owner.mTrackInfoArtist = "";
		this.owner.mTrackInfoAlbum = "";
		this.owner.mTrackInfoYear = "";
		this.owner.mTrackInfoShoutcast = "";
		this.owner.mTrackInfoDescription = item.description;
		this.owner.mTrackInfoScrollY = 0;
		this.owner.mShowingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
