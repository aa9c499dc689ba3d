/*
 * Shows track info for an item without any lookup: it closes dialog 3, clears the pending task and
 * track, fills in only the item's title and description, and blanks the artist, album, year and
 * shoutcast fields.
 */
package com.mivorio.dev241078.app226377;

final class Radio234603ShowTask implements Runnable {
    final Radio234603 owner;
    final AudioItem item;

    Radio234603ShowTask(Radio234603 owner,AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll is reset and showingTrackInfo set before dialog 2 opens.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
