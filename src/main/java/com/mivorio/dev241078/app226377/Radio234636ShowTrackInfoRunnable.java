/*
 * Runnable run on a Radio234636 that closes dialog 3, drops trackInfoTask and pendingTrackItem,
 * and resets scrolling. It blanks every track-info field except title and description, then opens
 * dialog 2.
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows dialog 2 with the item's title and description only, with no metadata lookup.
 */
final class Radio234636ShowTrackInfoRunnable implements Runnable {
    final Radio234636 owner;
    final AudioItem item;

    Radio234636ShowTrackInfoRunnable(Radio234636 radio, AudioItem item) {
        owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;

        // Fields are filled after the reset above; the dialog pushes them to its views.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Set just before showDialog(2), so the dialog opens with the flag already true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
