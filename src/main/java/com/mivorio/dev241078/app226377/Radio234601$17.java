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
		// Used when no track info is available: every lookup field is blanked and only the item's
		// own title and description are shown.
		this.owner.removeDialog(3);
		Radio234601.access$6900(this.owner);
		Radio234601.access$7200(this.owner);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Radio234601.access$6700(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
