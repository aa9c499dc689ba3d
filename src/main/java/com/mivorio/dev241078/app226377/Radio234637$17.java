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
        radio.removeHandlerMessages();
        radio.removeTrackInfoTextFromHandler();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = ""; 
        radio.trackInfoAlbum = ""; 
        radio.trackInfoYear = ""; 
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.persistTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
