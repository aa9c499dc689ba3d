/*
 * Receives the result of a track info lookup for one audio item and copies it into the activity's
 * trackInfo fields. The title and description always come from the item. Artist, album and year
 * come from the result, or are empty strings when the result is null. The listener then removes
 * dialog 3, clears pendingTask and pendingTrack, resets the scroll offset and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234622$16
    implements TrackInfoListener
{
    final AudioItem item;
    final Radio234622 owner;

    Radio234622$16(Radio234622 radio234622, AudioItem audioitem)
    {
        super();
        owner = radio234622;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if(trackInfo != null)
        {
            Radio234622 activity = owner;
            activity.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            Radio234622 activity = owner;
            activity.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are assigned before the scroll offset is reset. pendingTrack is cleared
        // afterwards, just before the dialog is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
