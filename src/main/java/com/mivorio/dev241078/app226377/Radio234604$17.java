/*
 * Removes dialog 3 and shows dialog 2 for the captured track with only its title and description,
 * blanking artist, album, year and shoutcast text. Pending task and item are cleared and scrolling
 * reset before the dialog appears.
 */
package com.mivorio.dev241078.app226377;

final class Radio234604$17 implements Runnable {
    Radio234604$17(Radio234604 owner, AudioItem track) { 
    	super();
    	this.owner = owner;
        this.track = track;
    }

	@Override
	public final void run() {
        owner.removeDialog(3);

        owner.pendingTask = null;
        owner.pendingAudioItem = null;

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}

	final Radio234604 owner;
	final AudioItem track;
}
