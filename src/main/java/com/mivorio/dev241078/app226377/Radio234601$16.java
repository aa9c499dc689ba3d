package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234601$16 implements TrackInfoListener {
	final Radio234601 owner;
	final AudioItem item;

	Radio234601$16(Radio234601 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every field and
		// showingTrackInfo are set.
		this.owner.removeDialog(3);
		Radio234601.access$6900(this.owner);
		this.owner.trackInfoTitle = item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Radio234601.access$6700(this.owner);
		this.owner.showingTrackInfo = true;
		Radio234601.access$7200(this.owner);
		this.owner.showDialog(2);
	}
}
