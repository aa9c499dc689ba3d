/*
 * Shows dialog 2 for one AudioItem using only its title and description. It first closes dialog 3
 * and clears trackInfoTask and pendingTrack. It then blanks the artist, album, year and shoutcast
 * fields and resets the scroll to 0.
 */
package com.mivorio.dev241078.app226377;

final class TrackInfoRunnable implements Runnable {

    TrackInfoRunnable(Radio234600 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio234600 radio;
    final AudioItem item;
}
