/*
 * Fills the same fields without any looked-up data: removes dialog 3, clears and refreshes the
 * track info, then takes title and description from the item. Artist, album, year and shoutcast
 * are left empty before dialog 2 is shown.
 */
package com.mivorio.dev241078.app226377;

final class Radio234635$17 implements Runnable {

    final Radio234635 radio;

    final AudioItem item;

    Radio234635$17(final Radio234635 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.refreshTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
