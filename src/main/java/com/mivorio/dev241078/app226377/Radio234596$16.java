/*
 * Track-info callback for one item: it closes dialog 3, clears the current and pending task, fills
 * the activity's track fields from the item and the lookup result, then shows dialog 2 scrolled to
 * the top.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234596$16
  implements TrackInfoListener
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$16(Radio234596 caller, AudioItem audioItem) {
        radio = caller;
        item = audioItem;
    }
  
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.currentTask = null;
    radio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings, not null.
    if (info != null)
    {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else
    {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.pendingTrack = null;
    radio.showingTrackInfo = true;
    radio.trackInfoScrollY = 0;
    radio.showDialog(2);
  }
}
