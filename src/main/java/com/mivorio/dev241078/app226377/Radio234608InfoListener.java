/*
 * Fills the activity's track-info fields from a lookup result for one AudioItem, clears the
 * pending info task and item, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234608InfoListener implements TrackInfoListener {

    final Radio234608 outer;
    final AudioItem item;

    Radio234608InfoListener(Radio234608 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.infoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than keeping values
        // from an earlier track.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The shoutcast field is always cleared, since a track lookup gives none.
        outer.infoShoutcast = "";
        outer.infoDescription = item.description;
        outer.infoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
