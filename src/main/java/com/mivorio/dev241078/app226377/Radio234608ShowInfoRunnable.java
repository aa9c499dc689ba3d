/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and clearing the pending info task and item, with artist, album, year and shoutcast fields
 * emptied.
 */
package com.mivorio.dev241078.app226377;

final class Radio234608ShowInfoRunnable implements Runnable {

    final Radio234608 outer;
    final AudioItem item;

    Radio234608ShowInfoRunnable(Radio234608 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
