/*
 * Download callback for one AudioItem. Status codes -3 and -1 store the error text in
 * radio.lastBadHtml, and other codes are ignored. Received TrackStats are passed to
 * radio.showTrackInfo together with that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class TrackStatsDownloadListener implements Downloader.DownloadListener
{
    final Radio234624 radio;
    final AudioItem   item;

    TrackStatsDownloadListener( final Radio234624 activity, final AudioItem audioItem )
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onStatus( final String error, final int status )
    {
        if( status == -3 || status == -1 )
            radio.lastBadHtml = error;
    }

    @Override
    public final void onTrackStats( final TrackStats trackStats )
    {
        radio.showTrackInfo( item, trackStats );
    }
}
