/*
 * Fills the outer Radio234617's track-info fields when details arrive for one audio item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234617$16 implements TrackInfoListener {

    final /* synthetic */  Radio234617 outer;
    final /* synthetic */  AudioItem item;

    Radio234617$16(Radio234617 outerVar, AudioItem item) {
        super();
        outer = outerVar;
        this.item = item;
        return;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio234617.access$6900(outer);
        outer.trackInfoTitle = item.title;
        // A null result still leads to the dialog, with artist, album and year blank; the title
        // and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio234617.access$6700(outer);
        outer.showingTrackInfo = true;
        Radio234617.access$7200(outer);
        // Shown last, after every track-info field and the showingTrackInfo flag have been set.
        outer.showDialog(2);
    }
}
