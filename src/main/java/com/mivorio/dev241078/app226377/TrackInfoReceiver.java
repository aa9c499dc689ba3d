package com.mivorio.dev241078.app226377;

import unnamed.MetadataListener;
import unnamed.TrackMetadata;

/**
 * Fills the owner's track info from loaded metadata and shows dialog 2.
 */
final class TrackInfoReceiver implements MetadataListener {
    final Radio234636 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio234636 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from an earlier track never show.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated before dialog 2 is shown, so it opens with this track's text.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
