/*
 * Receives looked-up track info for one item and fills the radio's trackInfo fields, then clears
 * the current task and pending item and switches from dialog 3 to dialog 2. Null info leaves
 * artist, album and year as empty strings. The title and description always come from the item,
 * and the scroll position restarts at 0.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234609$16 implements TrackInfoListener {
   final Radio234609 radio;
   final AudioItem item;

   Radio234609$16(Radio234609 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo ti) {
      radio.removeDialog(3);
      radio.currentTask = null;
      radio.trackInfoTitle = item.title;
      if(ti != null) {
         radio.trackInfoArtist = ti.artist;
         radio.trackInfoAlbum = ti.album;
         radio.trackInfoYear = ti.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.pendingItem = null;
      radio.showDialog(2);
   }
}
