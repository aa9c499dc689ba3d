/*
 * Runnable that opens dialog 2 on a Radio234639 with only the item's title and description. Before
 * that it closes dialog 3, clears trackInfoTask and pendingTrack, blanks the other track-info
 * fields, and resets scrolling.
 */
package com.mivorio.dev241078.app226377;

final class Radio234639ShowTrackInfoRunnable implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Unlike TrackInfoLoadListener, this calls access$7200 before the fields are filled.
        // Artist, album and year are always blank here.
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is true when the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio234639ShowTrackInfoRunnable(final Radio234639 listener, final AudioItem audioItem)
    {
        outer = listener;
        item = audioItem;
    }

    final Radio234639 outer;
    final AudioItem item;
}
