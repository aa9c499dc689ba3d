/*
 * Fills the outer object's track-info fields from a lookup result for one item, then removes
 * dialog 3 and shows dialog 2. A null result gives blank artist, album and year, while title and
 * description always come from the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234643$16 implements TrackInfoListener
{
    final AudioItem item;
    final Radio234643 outer;

    Radio234643$16(final Radio234643 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Clears pendingTask here and pendingItem below, so the outer object keeps no reference to
        // this finished lookup.
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Scroll position resets to the top for each new item.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShowing = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
