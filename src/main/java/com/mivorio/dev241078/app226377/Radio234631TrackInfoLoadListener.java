/*
 * TrackInfoListener for one AudioItem of a Radio234631. When the tag lookup reports, with or
 * without a result, it closes dialog 3 and clears gettingTrackInfo and trackInfoTask. It fills the
 * track-info fields from the item and the tags, then opens dialog 2 at the top of its scroll.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234631TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem track;
    Radio234631TrackInfoLoadListener(final Radio234631 radio, AudioItem item) {
        super();
        owner = radio;
        track = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Follows the same steps as Radio234631ShowTrackInfoRunnable, but fills the fields from the loaded
        // info.
        owner.removeDialog(3);
        owner.gettingTrackInfo = null;
        owner.trackInfoTitle = track.title;
        // A null result clears artist, album and year rather than keeping the values from the
        // previously shown track.
        if(trackInfo != null) {
            // Copied as given, so a null field inside a non-null result leaves the owner's field
            // null.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Blank on this path whether or not tags arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoTask = null;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }

    final Radio234631 owner;
}
