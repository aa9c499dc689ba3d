/*
 * Receives a track-info result for one AudioItem and copies it into the Radio234624 activity's
 * track-info fields, then closes dialog 3 and opens dialog 2. The item supplies the title and
 * description. Artist, album and year come from the TrackInfo, or become empty strings when it is
 * null. It also clears trackInfoTask and pendingTrackInfoItem and resets the scroll position to 0.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoResultListener implements TrackInfoListener
{
    final Radio234624 radio;
    final AudioItem item;

    TrackInfoResultListener( final Radio234624 activity, final AudioItem audioItem )
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        radio.removeDialog( 3 );
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        if( trackInfo != null ) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
