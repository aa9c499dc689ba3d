/*
 * Fills Radio234625's track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast empty, then opens dialog 2 and sets showingTrackInfo.
 */
package com.mivorio.dev241078.app226377;

final class Radio234625ShowTrackInfoTask implements Runnable {
   final Radio234625 radio;
   final AudioItem item;

   Radio234625ShowTrackInfoTask(Radio234625 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // access$7200 runs here before the fields are set, whereas Radio234625TrackInfoListener
      // calls it after them.
      Radio234625.access$6900(this.radio);
      Radio234625.access$7200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio234625.access$6700(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
