/*
 * A download listener bound to one AudioItem and a Radio234629 activity. For status codes -3 and
 * -1 it stores the message in lastDownloadMessage, and on completion it passes the item and stats
 * to access$4800.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234629$15 implements Downloader.DownloadListener {
    
    final AudioItem item;
    final Radio234629 outer;
    
    Radio234629$15(Radio234629 activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
    
    @Override
    public final void onStatus(String s, int i)
    {
        // Messages with any other code are dropped.
        if(i == -3 || i == -1) {
            outer.lastDownloadMessage = s;
        }
    }
    
    @Override
    public final void onComplete(TrackStats trackstats)
    {
        Radio234629.access$4800(outer, item, trackstats);
    }
}
