/*
 * Handles a track-info lookup result for one item: it closes dialog 3, fills the radio's
 * track-info fields and opens dialog 2, as Radio234633ShowTrackInfoRunnable does, but with artist,
 * album and year taken from the result.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234633TrackInfoListener implements TrackInfoListener {
    final Radio234633 radio;
    final AudioItem item;

    Radio234633TrackInfoListener(Radio234633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // as when no lookup is made.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, just before dialog 2 is
        // shown.
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
