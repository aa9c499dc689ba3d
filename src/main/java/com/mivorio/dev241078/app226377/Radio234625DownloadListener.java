/*
 * Handles download callbacks for one AudioItem, recording error messages on the Radio234625
 * instance and passing track statistics back with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234625DownloadListener implements Downloader.DownloadListener {
   final Radio234625 radio;
   final AudioItem item;

   Radio234625DownloadListener(Radio234625 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onDownloadFinished(String message, int code) {
      switch(code) {
      // Codes -3 and -1 fall through to the message assignment; any other code leaves
      // lastDownloadError unchanged.
      case -3:
      case -1:
         this.radio.lastDownloadError = message;
      default:
      }
   }

   @Override
   public final void onTrackStats(TrackStats stats) {
      Radio234625.access$4800(this.radio, this.item, stats);
   }
}
