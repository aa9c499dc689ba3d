/*
 * Takes the result of a metadata lookup for one item and copies it into the radio's track-info
 * fields. The item's own title and description are kept, and shoutcast is always cleared. It
 * clears gettingTrackInfoItem and trackInfoTask, resets the scroll position to 0 and sets
 * showingTrackInfo, all before showDialog(2), so the dialog opens on the new values.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

/**
 * Fills the radio's track-info fields from loaded metadata, then removes dialog 3 and shows dialog
 * 2.
 */
final class Radio234610TrackInfoLoadListener implements TrackInfoListener {
    
    final Radio234610 radio;
    final AudioItem item;
    
    Radio234610TrackInfoLoadListener(Radio234610 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.gettingTrackInfoItem = null;
        
        radio.trackInfoTitle = item.title;

        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackInfo != null) {
            // Copied as given, so a non-null result with a null artist leaves trackInfoArtist null
            // instead of empty.
            radio.trackInfoArtist = trackInfo.artist;

            radio.trackInfoAlbum = trackInfo.album;

            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.trackInfoTask = null;

        radio.showingTrackInfo = true;
        radio.trackInfoScrollY = 0;

        radio.showDialog(2);
    }
    
}
