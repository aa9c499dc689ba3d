/*
 * Track-info callback for one item that closes dialog 3, clears the running task and the pending
 * item, fills the outer object's track-info fields and opens dialog 2. The title and description
 * always come from the item, and only artist, album and year come from the result.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234641$16
implements TrackInfoListener {
    final /* synthetic */ Radio234641 outer;
    final /* synthetic */ AudioItem item;

    Radio234641$16(Radio234641 radio234641, AudioItem audioItem) {
        this.outer = radio234641;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values left from an earlier item are not
        // shown.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The scroll position is reset so the dialog opens at the top.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        this.outer.showDialog(2);
    }
}
