package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234596$16
  implements TrackInfoListener
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$16(Radio234596 paramRadio, AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }
  
  /**
   * Title and description always come from the item. Artist, album and year come from the info, or
   * are empty when it is null.
   */
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio234596.clearTrackInfo(radio);
    radio.trackTitle = item.title;
    if (paramTrackInfo != null)
    {
      radio.trackArtist = paramTrackInfo.artist;
      radio.trackAlbum = paramTrackInfo.album;
      radio.trackYear = paramTrackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    // Cleared because this info comes from a lookup, not a stream.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio234596.updateTrackViews(radio);
    radio.showingTrackInfo = true;
    Radio234596.refreshTrackInfo(radio);
    radio.showDialog(2);
  }
}
