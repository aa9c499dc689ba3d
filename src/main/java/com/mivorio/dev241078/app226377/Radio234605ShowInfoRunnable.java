/*
 * Clears the pending track-info work on the activity and shows dialog 2 using only the item's
 * title and description.
 */
package com.mivorio.dev241078.app226377;

final class Radio234605ShowInfoRunnable
        implements Runnable
{

    final Radio234605 activity;
    final AudioItem item;

    Radio234605ShowInfoRunnable(Radio234605 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from an earlier track stays.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
