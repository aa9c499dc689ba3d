/*
 * Takes a TrackInfo result for one AudioItem, closes dialog 3, and fills Radio234625's track-info
 * fields: title and description from the item, and artist, album and year from the result. It then
 * sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234625TrackInfoListener implements TrackInfoListener {
   final Radio234625 radio;
   final AudioItem item;

   Radio234625TrackInfoListener(Radio234625 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio234625.access$6900(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, but artist, album and year become empty strings.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, whatever the result holds.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio234625.access$6700(this.radio);
      this.radio.showingTrackInfo = true;
      Radio234625.access$7200(this.radio);
      this.radio.showDialog(2);
   }
}
