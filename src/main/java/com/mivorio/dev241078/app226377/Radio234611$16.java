/*
 * Listener that fills the owning Radio234611's track info fields for one track and then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234611$16
	implements TrackInfoListener
{

	final Radio234611 this$0;
	private final AudioItem val$track;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$track.title;
		// A null result still opens the dialog, with blank artist, album and year; title and
		// description always come from the track.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		// All fields are filled before the dialog reads them.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// Cleared only after the fields are set, just before showDialog.
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}

	Radio234611$16(Radio234611 activity, AudioItem track)
	{
		super();
		this$0 = activity;
		val$track = track;
	}
}
