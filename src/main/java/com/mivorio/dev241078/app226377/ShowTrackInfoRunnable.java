/*
 * Posted as a Runnable, refills the outer track-info fields from the item's title and description
 * alone, clearing artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio234606 outer;
	final AudioItem item;

	ShowTrackInfoRunnable(final Radio234606 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoItem = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.currentTask = null;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
