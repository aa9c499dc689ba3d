/*
 * Listens to one download for the activity and remembers one audio item. The text passed with
 * result codes -3 or -1 is kept in the activity's lastBadHtml, and any other code is ignored.
 * Track stats are forwarded to the activity's showTrackInfo together with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234622$15 implements Downloader.DownloadListener
{
    final /* synthetic */ Radio234622 owner;
    final /* synthetic */ AudioItem item;

    Radio234622$15(Radio234622 radio234622, AudioItem audioitem)
    {
        super();
        owner = radio234622;
        item = audioitem;
    }

    @Override
    public final void onStatus(String html, int result)
    {
        // Remember the text only for result codes -3 and -1.
        switch (result) {
        case -3:
        case -1: {
            owner.lastBadHtml = html;
            break;
        }
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats)
    {
        // Pairs the stats with the item that was given to the constructor.
        owner.showTrackInfo(item, trackStats);
    }
}
