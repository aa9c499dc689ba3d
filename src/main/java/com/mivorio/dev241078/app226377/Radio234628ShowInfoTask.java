/*
 * Fills the owner's track info fields from the audio item alone, leaving artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

/** Shows the track info dialog with only the audio item's own title and description. */
final class Radio234628ShowInfoTask implements Runnable {
    final Radio234628 owner;
    final AudioItem item;

    Radio234628ShowInfoTask(Radio234628 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both references are cleared so the owner holds no pending info request for this item.
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
