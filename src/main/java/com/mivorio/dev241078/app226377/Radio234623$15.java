/*
 * Download listener tied to one Radio234623 and one AudioItem. onStatus keeps the returned text in
 * lastBadHtml for codes -1 and -3 only, and onTrackStats hands the stats and the item to
 * prepareTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234623$15 implements Downloader.DownloadListener
{
	final Radio234623 this$0;
	final AudioItem val$item;

	Radio234623$15(Radio234623 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onStatus(String htmlData, int code)
	{
		// only the codes -1 and -3 keep the returned text
		switch (code)
		{
			case -1:
				this$0.lastBadHtml = htmlData;
				break;
			case -2:
				break;
			case -3:
				this$0.lastBadHtml = htmlData;
				break;
			case 0:
				return;
			default:
		}
	}

	@Override
	public final void onTrackStats(TrackStats trackStats)
	{
		this$0.prepareTrackInfo(val$item, trackStats);
	}
}
