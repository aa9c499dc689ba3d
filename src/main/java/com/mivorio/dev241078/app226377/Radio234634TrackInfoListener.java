/*
 * Receives looked-up track info for one audio item and shows it in the Radio234634 activity's
 * dialog 2, after closing dialog 3. The title and description always come from the item, and
 * shoutcast is always blank.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234634TrackInfoListener
  implements TrackInfoListener
{
  final Radio234634 radio;
  final AudioItem item;
  
  Radio234634TrackInfoListener(Radio234634 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.item = audioitem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this.radio.removeDialog(3);
    Radio234634.access$6900(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings so an
    // earlier track's values are overwritten.
    if (trackinfo != null)
    {
      this.radio.trackInfoArtist = trackinfo.artist;
      this.radio.trackInfoAlbum = trackinfo.album;
      this.radio.trackInfoYear = trackinfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio234634.access$6700(radio);
    this.radio.showingTrackInfo = true;
    Radio234634.access$7200(this.radio);
    this.radio.showDialog(2);
  }
}
