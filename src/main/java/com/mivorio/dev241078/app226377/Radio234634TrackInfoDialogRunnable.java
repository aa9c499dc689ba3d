/*
 * Fills the Radio234634 activity's track-info fields from an audio item and opens dialog 2 with
 * them, after closing dialog 3. Only the title and description come from the item; artist, album,
 * year and shoutcast are set to empty strings, so values from an earlier track are overwritten.
 */
package com.mivorio.dev241078.app226377;

final class Radio234634TrackInfoDialogRunnable
  implements Runnable
{
  final Radio234634 radio;
  final AudioItem item;
  
  Radio234634TrackInfoDialogRunnable(Radio234634 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.item = audioitem;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio234634.access$6900(this.radio);
    Radio234634.access$7200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio234634.access$6700(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
