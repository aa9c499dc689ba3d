/*
 * Handles a track-info lookup result for one AudioItem. It removes dialog 3, clears currentTask
 * and pendingTrack, and fills the Radio234615 trackInfo fields from the item and the result, with
 * the Shoutcast field blank. It then resets scroll, marks showingTrackInfo and shows dialog 2; all
 * fields are set before showDialog is called.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234615$16 implements TrackInfoListener {
    final Radio234615 radio;
    final AudioItem item;

    Radio234615$16(Radio234615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo still opens dialog 2, with artist, album and year left blank.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrack = null;
        this.radio.showDialog(2);
    }
}
