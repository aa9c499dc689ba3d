/*
 * Receives a track info lookup result for one item. It fills the activity's track info fields and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234637$16 implements TrackInfoListener {
    final Radio234637 radio;
    final AudioItem item;

    Radio234637$16(Radio234637 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and trackInfoTask is cleared before the new dialog is shown.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog never reads
        // stale values from an earlier track.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = ""; 
            radio.trackInfoAlbum = ""; 
            radio.trackInfoYear = ""; 
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
