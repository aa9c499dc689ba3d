/*
 * Passes download callbacks to the activity for the item it was built with: page text that arrives
 * with error code -3 or -1 is kept as lastBadHtml, and track stats go to showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234605DownloadListener
        implements Downloader.DownloadListener
{

    final Radio234605 activity;
    final AudioItem item;

    Radio234605DownloadListener(Radio234605 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onStatus(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onTrackStats(TrackStats trackStats)
    {
        activity.showTrackInfo(item, trackStats);
    }
}
