/*
 * Listens to a download for the item and relays it to radio: status text with code -3 or -1 is
 * kept as radio.lastBadHtml, every other code is ignored, and track stats go to
 * radio.showTrackInfo together with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234619$15
	implements Downloader.DownloadListener
{
    Radio234619$15(Radio234619 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String htmlText, int updateFrequency)
    {
        switch(updateFrequency)
        {
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = htmlText;
            return;
        }
    }

    @Override
    public final void onTrackStats(TrackStats stats)
    {
        radio.showTrackInfo(item, stats);
    }

    final Radio234619 radio;
    final AudioItem item;
}
