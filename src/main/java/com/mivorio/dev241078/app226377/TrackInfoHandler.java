/*
 * Handles a track-info result for one AudioItem. It closes dialog 3, clears the radio's
 * trackInfoTask and pendingTrack, fills the trackInfo fields, resets the scroll to 0 and opens
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * the received TrackInfo, or are empty strings when it is null, and the shoutcast field is always
 * blank.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoHandler implements TrackInfoListener {

    TrackInfoHandler(Radio234600 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before showDialog(2), so the dialog shows this item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrack = null;
        radio.showDialog(2);
    }

    final Radio234600 radio;
    final AudioItem item;
}
