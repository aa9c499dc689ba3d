package com.mivorio.dev241078.app226377;

final class Radio234596$17
  implements Runnable
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$17(Radio234596 paramRadio, AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }
  
  /**
   * Shows the item's own details without a lookup. Unlike the lookup listener, it calls
   * refreshTrackInfo before the fields are set.
   */
  public final void run()
  {
    radio.removeDialog(3);
    Radio234596.clearTrackInfo(radio);
    Radio234596.refreshTrackInfo(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio234596.updateTrackViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
