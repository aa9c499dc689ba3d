/*
 * Passes download callbacks to the host screen: status codes -3 and -1 store the returned HTML in
 * lastBadHtml, and track stats are shown for this item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234607DownloadListener implements Downloader.DownloadListener
{
	
	Radio234607DownloadListener(Radio234607 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String html, int statusCode)
	{
		// Other status codes leave lastBadHtml unchanged, so it keeps the last matching page.
		if(statusCode == -3 || statusCode == -1)
			host.lastBadHtml = html;
	}

	@Override
	public final void onTrackStats(TrackStats trackstats)
	{
		host.showTrackInfo(item, trackstats);
	}

	final Radio234607 host;
	final AudioItem item;
}
