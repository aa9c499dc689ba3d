/*
 * Listener that passes one track's statistics to the owning Radio234611 for display, and keeps the
 * HTML of any status report with code -3 or -1 in that activity's lastBadHtml.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/*
 * Represents a listener for finding out about successful or unsuccessful track downloads.
 */
final class Radio234611$15 implements Downloader.DownloadListener
{
	final Radio234611 this$0;
	private final AudioItem currentTrack;

	Radio234611$15(Radio234611 activity, AudioItem item)
	{
		super();
		this$0 = activity;        
		currentTrack = item;
	}

	@Override
	public final void onTrackStats(TrackStats trackstats)
	{
		this$0.showTrackInfo(currentTrack, trackstats);
	}

	@Override
	public final void onStatus(String html, int statusCode)
	{
		// Any other status code leaves lastBadHtml unchanged, so an earlier value stays.
		if (statusCode == -3 || statusCode == -1)
		{
			this$0.lastBadHtml = html;
		}
	}
}
