/*
 * Download listener bound to one Radio234596 and one AudioItem: it stores the html on status -3 or
 * -1 and passes track stats to showTrackInfo for that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234596$15
  implements Downloader.DownloadListener
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$15(Radio234596 caller, AudioItem audioItem) {
        radio = caller;
        item = audioItem;
    }
  
  public final void onStatus(String html, int status)
  {
    if ((status == -3) || (status == -1)) {
      radio.lastBadHtml = html;
    }
  }
  
  public final void onTrackStats(TrackStats stats)
  {
    radio.showTrackInfo(item, stats);
  }
}
