/*
 * Receives fetched track info for one item, closes dialog 3, clears the pending task and track,
 * copies the item's title and description and any artist, album and year into the activity's
 * fields, and then shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234605TrackInfoListener
        implements TrackInfoListener
{

    final Radio234605 activity;
    final AudioItem item;

    Radio234605TrackInfoListener(Radio234605 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
