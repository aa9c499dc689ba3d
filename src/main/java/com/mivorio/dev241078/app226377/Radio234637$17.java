/*
 * Fills the same track info fields from the item alone, always with empty artist, album and year,
 * and then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234637$17 implements Runnable {
    final Radio234637 radio;
    final AudioItem item;

    Radio234637$17(Radio234637 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = ""; 
        radio.trackInfoAlbum = ""; 
        radio.trackInfoYear = ""; 
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Scroll position resets to the top for each newly shown track.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
