/*
 * Fills the owner's track-info fields when details arrive, after removing dialog 3, then shows
 * dialog 2. Title and description come from the captured track; artist, album and year come from
 * trackInfo, or are blanked when it is null. Shoutcast text is cleared, scrolling restarts, and
 * pending task and item are cleared.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234604$16 implements TrackInfoListener {
    Radio234604$16(Radio234604 owner, AudioItem track) { 
    	super();
    	this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.pendingTask = null;
		owner.trackInfoTitle = track.title;

		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingAudioItem = null;
		owner.showDialog(2);
    }

    final Radio234604 owner;
	final AudioItem track;
}
