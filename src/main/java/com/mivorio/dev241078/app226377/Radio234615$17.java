/*
 * Does the same as the null-result path of Radio234615$16 without any lookup result. It removes
 * dialog 3, sets only the title and description from the item and blanks the other trackInfo
 * fields, then shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234615$17 implements Runnable {
    final Radio234615 radio;
    final AudioItem item;

    Radio234615$17(Radio234615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.pendingTrack = null;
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
