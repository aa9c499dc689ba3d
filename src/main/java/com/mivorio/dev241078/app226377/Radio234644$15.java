/*
 * Listens to a download for one audio item: status codes -1 and -3 store their message in the
 * owner's lastBadHtml, and track statistics are passed to the owner's showTrackInfo.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234644$15 implements Downloader.DownloadListener
{
	final Radio234644 owner;
	final AudioItem item;

	Radio234644$15(Radio234644 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onStatus(String message, int code)
	{
		switch (code)
		{
			default:
				return;
			case -1:
			case -3:
		}
		this.owner.lastBadHtml = message;
	}

	@Override
	public final void onTrackStats(TrackStats trackStats)
	{
		this.owner.showTrackInfo(this.item, trackStats);
	}
}
