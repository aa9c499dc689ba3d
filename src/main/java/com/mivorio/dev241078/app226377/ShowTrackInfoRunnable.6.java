package com.mivorio.dev241078.app226377;

final class ShowTrackInfoRunnable implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.initTrackInfo();
        // Unlike TrackInfoLoadListener, this calls access$7200 before the fields are filled.
        // Artist, album and year are always blank here.
        Radio234639.access$7200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateAlbum();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    ShowTrackInfoRunnable(final Radio234639 listener, final AudioItem audioItem)
    {
        outer = listener;
        item = audioItem;
    }

    final Radio234639 outer;
    final AudioItem item;
}
