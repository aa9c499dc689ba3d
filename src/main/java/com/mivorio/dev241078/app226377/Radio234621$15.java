/*
 * Download listener tied to one Radio234621 and AudioItem: error codes -3 and -1 store the host
 * URL in lastBad7Html, and track statistics go to showTrackInfo with the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234621$15
implements Downloader.DownloadListener
{
	final Radio234621 radio;
	final AudioItem item;

	Radio234621$15(Radio234621 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus( String hostUrl, int errorCode )
	{
		switch (errorCode)
		{
		case -3:
		case -1:
			radio.lastBad7Html = hostUrl;
			break;
		}
	}

	@Override
	public final void onTrackStats( TrackStats stats )
	{
		radio.showTrackInfo( item, stats );
	}
}
