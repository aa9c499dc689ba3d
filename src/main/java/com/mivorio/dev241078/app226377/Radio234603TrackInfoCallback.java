/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the pending task
 * and track, and opens dialog 2. Title and description come from the item, while artist, album and
 * year come from the lookup result.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234603TrackInfoCallback implements TrackInfoListener {
    final Radio234603 owner;
    final AudioItem item;

    Radio234603TrackInfoCallback(Radio234603 owner,AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // in place of values from the lookup.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The lookup does not fill the shoutcast field, so it is always blanked here.
        this.owner.trackInfoShoutcast = "";

        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(2);
    }
}
