/*
 * Connects one item's download to Radio234613. Each statistics update goes to showTrackInfo
 * together with the item this listener was built for, and status results are filtered as onStatus
 * shows.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackStats;
import unnamed.Downloader;

final class Radio234613TrackDownloadListener implements Downloader.DownloadListener 
{
	Radio234613TrackDownloadListener(Radio234613 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final Radio234613 outer;
	final AudioItem item;

	@Override
	public final void onStatus(
			String filename,
			int result
			)
	{
		switch (result)
		{
			// Only results -3 and -1 record the filename on outer. Every other result is ignored.
			case -3:
			case -1:
				outer.lastBadHtml = filename;

				break;
		}
	}

	@Override
	public final void onTrackStats(TrackStats stats)
	{
		outer.showTrackInfo(item, stats);
	}
}
