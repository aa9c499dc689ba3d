/*
 * Runnable that opens the same track-info dialog for one item as the TrackInfoListener does for a
 * null result. It closes dialog 3, clears the task and pending item, and fills only the title and
 * description.
 */
package com.mivorio.dev241078.app226377;

final class Radio234641$17
implements Runnable {
    final /* synthetic */ Radio234641 outer;
    final /* synthetic */ AudioItem item;

    Radio234641$17(Radio234641 radio234641, AudioItem audioItem) {
        this.outer = radio234641;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Blanking these fields stops details of an earlier item from showing.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
