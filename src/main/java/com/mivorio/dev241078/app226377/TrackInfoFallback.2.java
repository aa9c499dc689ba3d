package com.mivorio.dev241078.app226377;

/**
 * Shows track info without metadata: only the item's title and description are filled in.
 */
final class TrackInfoFallback implements Runnable {
	final Radio234627 parent;
	final AudioItem item;
	
	TrackInfoFallback(Radio234627 parentIn, AudioItem itemIn) {
		parent = parentIn;
		item = itemIn;
	}

	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.clearLoadingState();
		// Unlike TrackInfoCallback, the view is refreshed before the fields are set.
		Radio234627.refreshTrackInfoView(parent);
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";					
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.fillTrackInfoFields();
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}
}
