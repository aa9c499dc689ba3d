/*
 * Handles the track info result for one item by filling the host's track info fields and then
 * replacing dialog 3 with dialog 2; title and description come from the item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234607TrackInfoListener implements TrackInfoListener
{

	Radio234607TrackInfoListener(Radio234607 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		host.removeDialog(3);
		host.pendingTrack = null;
		host.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left from an earlier track.
		if(trackinfo != null)
		{
			host.trackInfoArtist = trackinfo.artist;
			host.trackInfoAlbum = trackinfo.album;
			host.trackInfoYear = trackinfo.year;
		} else
		{
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		host.currentTask = null;
		host.showingTrackInfo = true;
		// Scroll position is reset so the new info starts at the top.
		host.trackInfoScrollY = 0;
		host.showDialog(2);
	}

	final Radio234607 host;
	final AudioItem item;
}
