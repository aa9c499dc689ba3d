/*
 * Runs once to move the radio from dialog 3 to dialog 2 for one item. It clears
 * gettingTrackInfoItem and trackInfoTask, fills the track-info fields from the item's title and
 * description with empty artist, album, year and shoutcast, and sets showingTrackInfo before
 * showDialog(2).
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows track info using only the item's title and description. Unlike Radio234610TrackInfoLoadListener,
 * the scroll reset runs before the fields are filled.
 */
final class Radio234610ShowTrackInfoRunnable implements Runnable {

    final Radio234610 radio;
    final AudioItem item;
    
    Radio234610ShowTrackInfoRunnable(Radio234610 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.gettingTrackInfoItem = null;

        radio.trackInfoScrollY = 0;

        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";

        radio.trackInfoAlbum = "";

        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.trackInfoTask = null;

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
    
}
