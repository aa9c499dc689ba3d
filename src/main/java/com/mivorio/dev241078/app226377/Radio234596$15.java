package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234596$15
  implements Downloader.DownloadListener
{
  final Radio234596 radio;
  final AudioItem item;
  
  Radio234596$15(Radio234596 paramRadio, AudioItem paramAudioItem) {
        radio = paramRadio;
        item = paramAudioItem;
    }
  
  public final void onStatus(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the string as lastBadHtml. Other failure codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      radio.lastBadHtml = paramString;
    }
  }
  
  public final void onTrackStats(TrackStats paramTrackStats)
  {
    radio.showTrackInfo(item, paramTrackStats);
  }
}
