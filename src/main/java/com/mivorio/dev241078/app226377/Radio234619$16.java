/*
 * Runs when track info for the item arrives: it closes dialog 3, fills radio's info fields from
 * the item and trackInfo, and shows dialog 2. A null trackInfo leaves artist, album and year
 * empty, the same result Radio234619$17 produces.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234619$16
	implements TrackInfoListener
{
    Radio234619$16(Radio234619 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        // Clearing infoLoader here and pendingItem below marks the lookup as finished.
        radio.infoLoader = null;
        radio.infoTitle = item.title;
        if(trackInfo != null)
        {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    final Radio234619 radio;
    final AudioItem item;
}
