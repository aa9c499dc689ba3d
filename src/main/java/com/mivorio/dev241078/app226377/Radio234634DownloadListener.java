/*
 * Relays download results for one audio item back to the Radio234634 activity: a failure with
 * either of two error codes stores the response text on the activity and other failures are
 * dropped, while completion hands the item and its track stats to Radio234634.access$4800.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234634DownloadListener
  implements Downloader.DownloadListener
{
  final Radio234634 radio;
  final AudioItem item;
  
  Radio234634DownloadListener(Radio234634 radio, AudioItem audioitem)
  {
    this.radio = radio;
    this.item = audioitem;
  }
  
  @Override
  public final void onFailure(String response, int errorCode)
  {
	  
	  // the response is only kept for error codes -3 and -1
	  if ((errorCode == -3) || (errorCode == -1)) {		  
		  radio.lastBadHtml = response;	  
	  }
    
  }
  
  @Override
  public final void onComplete(TrackStats trackStats)
  {
    
      Radio234634.access$4800(this.radio, this.item, trackStats);
  
  }
  
}
