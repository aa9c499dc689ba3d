/*
 * Replaces dialog 3 with dialog 2, filling the radio's track-info fields from the item's title and
 * description alone, with artist, album, year and shoutcast left empty, and clearing the pending
 * task and item first.
 */
package com.mivorio.dev241078.app226377;

final class Radio234633ShowTrackInfoRunnable implements Runnable {
    final Radio234633 radio;
    final AudioItem item;

    Radio234633ShowTrackInfoRunnable(Radio234633 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
