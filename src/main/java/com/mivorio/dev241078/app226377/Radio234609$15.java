/*
 * Listens to a download for one audio item. A status code of -3 or -1 stores the returned HTML in
 * the radio's lastBadHtml, and track stats are passed to showTrackInfo along with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234609$15 implements Downloader.DownloadListener {
   final Radio234609 radio;
   final AudioItem item;

   Radio234609$15(Radio234609 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStatus(String html, int statusCode) {
      if(statusCode == -3 || statusCode == -1) {
         radio.lastBadHtml = html;
      }
   }

   @Override
   public final void onTrackStats(TrackStats stats) {
      radio.showTrackInfo(item, stats);
   }
}
