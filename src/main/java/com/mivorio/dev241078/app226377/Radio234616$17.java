/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, clearing
 * the lookup task and all looked-up fields after removing dialog 3.
 */
package com.mivorio.dev241078.app226377;

final class Radio234616$17 implements Runnable {
    final Radio234616 owner;
    final AudioItem item;

    Radio234616$17(final Radio234616 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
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
