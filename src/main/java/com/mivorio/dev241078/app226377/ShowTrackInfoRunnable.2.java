package com.mivorio.dev241078.app226377;

/**
 * Shows track info using only the item's title and description. Unlike TrackInfoLoadListener,
 * updateTrackInfoState() runs before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio234610 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio234610 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio234610.resetTrackInfo(radio);

        Radio234610.updateTrackInfoState(radio);

        radio.trackInfoTitle = item.title;

        radio.trackInfoArtist = "";

        radio.trackInfoAlbum = "";

        radio.trackInfoYear = "";

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        Radio234610.refreshTrackInfoText(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
    
}
