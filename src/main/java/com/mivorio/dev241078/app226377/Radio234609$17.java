/*
 * Shows track info for an item without any looked-up data. It sets the same radio fields as the
 * TrackInfoListener callback does for a null result, using only the item's title and description
 * and leaving every other field blank.
 */
package com.mivorio.dev241078.app226377;

final class Radio234609$17 implements Runnable {
   final Radio234609 radio;
   final AudioItem item;

   Radio234609$17(Radio234609 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.currentTask = null;
      radio.pendingItem = null;
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.trackInfoScrollY = 0;
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
