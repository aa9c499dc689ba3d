package com.mivorio.dev241078.app226377;

final class Radio234604$17 implements Runnable {
    Radio234604$17(Radio234604 owner, AudioItem track) { 
    	super();
    	this.owner = owner;
        this.track = track;
    }

	/**
	 * This is the same flow as the track info listener but without lookup data, so only title and
	 * description are filled.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);

        Radio234604.clearTrackInfo(owner);
        // Here this is called before the fields are set.
        Radio234604.prepareTrackDialog(owner);

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        Radio234604.refreshTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

	final Radio234604 owner;
	final AudioItem track;
}
