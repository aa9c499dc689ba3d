/*
 * Download listener tied to one audio item: it keeps the HTML of responses whose status is -3 or
 * -1 in the outer activity and forwards that item's track stats to showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234640$15 implements Downloader.DownloadListener {

	Radio234640$15(Radio234640 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onStatus(String html, int status)
	{
		if(status != -3 && status != -1)
			return;
		outer.lastBad7Html = html;
	}

	@Override
	public final void onTrackStats(TrackStats trackstats)
	{
		outer.showTrackInfo(item, trackstats);
	}

	final Radio234640 outer;
	final AudioItem item;
}
