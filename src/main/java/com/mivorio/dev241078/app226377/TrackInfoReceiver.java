/*
 * Receives the result of a track info lookup for one AudioItem. It closes owner's dialog 3, clears
 * the pending task, and copies the title and description from the item and the artist, album and
 * year from metadata. It then shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoReceiver implements TrackInfoListener {
    final Radio234636 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio234636 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // When metadata is null, those three fields are set to empty strings, so the dialog still
        // opens with the item's own text.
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
        // The dialog fills its views from the fields when dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
