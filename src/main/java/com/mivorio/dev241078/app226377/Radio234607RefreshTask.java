/*
 * When run, replaces dialog 3 with dialog 2, filling track info only from the item's title and
 * description and clearing the pending track and current task.
 */
package com.mivorio.dev241078.app226377;

final class Radio234607RefreshTask implements Runnable
{


	Radio234607RefreshTask(Radio234607 host, AudioItem item)
	{
		this.host = host;
		this.item = item;
	}

	@Override
	public final void run()
	{
		host.removeDialog(3);
		host.pendingTrack = null;
		host.trackInfoScrollY = 0;
		host.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track don't
		// show.
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		host.currentTask = null;
		host.showingTrackInfo = true;
		host.showDialog(2);
	}

	final Radio234607 host;
	final AudioItem item;
}
