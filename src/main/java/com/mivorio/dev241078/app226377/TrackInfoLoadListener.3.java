package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem track;
    TrackInfoLoadListener(final Radio234631 radio, AudioItem item) {
        super();
        owner = radio;
        track = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Follows the same steps as ShowTrackInfoRunnable, but fills the fields from the loaded
        // info.
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        // A null result clears artist, album and year rather than keeping the values from the
        // previously shown track.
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
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);
    }

    final Radio234631 owner;
}
