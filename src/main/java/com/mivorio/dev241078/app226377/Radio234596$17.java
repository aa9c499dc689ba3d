/*
 * Runnable that shows dialog 2 for one item with only its title and description after closing
 * dialog 3 and clearing the current task; artist, album, year and shoutcast become empty strings.
 */
package com.mivorio.dev241078.app226377;

final class Radio234596$17
  implements Runnable
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$17(Radio234596 caller, AudioItem audioItem) {
        radio = caller;
        item = audioItem;
    }
  
  public final void run()
  {
    radio.removeDialog(3);
    radio.currentTask = null;
    radio.trackInfoScrollY = 0;
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.pendingTrack = null;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
