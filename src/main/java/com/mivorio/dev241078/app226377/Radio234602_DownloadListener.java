/*
 * Download callback bound to one Radio234602 and one AudioItem. A result is passed to
 * Radio234602.showTrackInfo together with that item. On an error, error codes -3 and -1 store the
 * returned HTML in radio.lastBadHtml, and every other error code is ignored.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234602_DownloadListener implements Downloader.DownloadListener
{
	final Radio234602 radio;
	final AudioItem audioItem;

	Radio234602_DownloadListener(Radio234602 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
    }

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
        }
    }

	@Override
	public final void onResult(TrackStats trackStats)
	{
		Radio234602.showTrackInfo(radio, audioItem, trackStats);
    }
}
