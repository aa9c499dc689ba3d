/*
 * Fills the Radio234623 track-info fields when a lookup for one AudioItem finishes. Title and
 * description come from the item, and artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. Dialog 3 and infoTask are cleared first, and dialog 2 is shown last.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234623$16 implements TrackInfoListener
{
	final Radio234623 this$0;
	final AudioItem val$item;

	Radio234623$16(Radio234623 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;

		this$0.trackTitle = val$item.title;

		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		}
		else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.infoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.infoItem = null;
		this$0.showDialog(2);
	}
}
