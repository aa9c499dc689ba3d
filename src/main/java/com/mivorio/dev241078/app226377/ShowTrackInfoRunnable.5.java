package com.mivorio.dev241078.app226377;

/**
 * Shows dialog 2 with the item's title and description only, with no metadata lookup.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio234636 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio234636 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();

        // Fields are filled after prepareTrackInfoDialog; updateTrackInfoViews below pushes them
        // to the views.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
