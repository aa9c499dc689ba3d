/*
 * A Runnable for one AudioItem that fills the track-info fields like Radio234629$16 does for a
 * null TrackInfo, then shows dialog 2. It calls access$7200 before setting the fields, not after.
 */
package com.mivorio.dev241078.app226377;

final class Radio234629$17 implements Runnable {
    
    final AudioItem item;
    final Radio234629 outer;
    
    Radio234629$17(Radio234629 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio234629.access$6900(outer);
        Radio234629.access$7200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio234629.access$6700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
