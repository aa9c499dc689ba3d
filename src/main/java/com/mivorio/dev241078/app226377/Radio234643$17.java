/*
 * Sets the same fields as the track-info listener but with no lookup data: artist, album, year and
 * shoutcast are blanked, title and description come from the item, scroll resets to 0, and dialog
 * 3 is swapped for dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234643$17 implements Runnable
{
    final AudioItem item;
    final Radio234643 outer;

    Radio234643$17(final Radio234643 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShowing = true;
        this.outer.showDialog(2);
    }
}
