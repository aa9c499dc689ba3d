/*
 * Receives looked-up track info for an item, fills the radio's track-info fields, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234626$16 implements TrackInfoListener
{
    Radio234626$16(Radio234626 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio234626 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        // Clearing trackInfoTask and trackInfoItem marks the lookup as finished.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        radio.showDialog(2);
    }
}
