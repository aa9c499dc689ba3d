/*
 * Shows track info for an item without any lookup result: it clears the pending task and item,
 * fills title and description from the item, blanks the other fields, resets the scroll and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234626$17 implements Runnable
{
    Radio234626$17(Radio234626 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    final Radio234626 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
