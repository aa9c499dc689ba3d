/*
 * Closes dialog 3 and shows dialog 2 for the item with only its title and description, emptying
 * artist, album, year and Shoutcast and clearing infoLoader and pendingItem.
 */
package com.mivorio.dev241078.app226377;

final class Radio234619$17
    implements Runnable
{
    Radio234619$17(Radio234619 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.infoLoader = null;
        radio.pendingItem = null;
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.infoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio234619 radio;
    final AudioItem item;
}
