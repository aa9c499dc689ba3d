/*
 * When track info for an item arrives, removes dialog 3, fills the track-info fields of
 * Radio234635 and then shows dialog 2. The title and description always come from the item;
 * artist, album and year come from the result, or are set to empty strings when it is null.
 * showingTrackInfo is set before refreshTrackInfo runs.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234635$16 implements TrackInfoListener {

    final Radio234635 radio;

    final AudioItem item;

    Radio234635$16(final Radio234635 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo ti) {
        this.radio.removeDialog(3);

        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.radio.trackInfoArtist = ti.artist;
            this.radio.trackInfoAlbum = ti.album;
            this.radio.trackInfoYear = ti.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfo();
        this.radio.showDialog(2);
    }
}
