/*
 * A track-info callback for one AudioItem. It removes dialog 3, fills the activity's trackInfo
 * fields from the item and the returned TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234629$16 implements TrackInfoListener {
    
    final AudioItem item;
    final Radio234629 outer;
    
    Radio234629$16(Radio234629 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio234629.access$6900(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens with the item's title and description.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared in both cases.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio234629.access$6700(outer);
        outer.showingTrackInfo = true;
        Radio234629.access$7200(outer);
        outer.showDialog(2);
    }
}
