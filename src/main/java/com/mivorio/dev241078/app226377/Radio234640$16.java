/*
 * Fills the outer activity's track-info fields from a lookup result and shows dialog 2, after
 * removing dialog 3 and clearing the current task and pending item. A null result leaves artist,
 * album and year empty; title and description always come from the captured item, and scrolling
 * restarts at the top.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234640$16
	implements TrackInfoListener
{

	Radio234640$16(Radio234640 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.pendingItem = null;
		outer.showingTrackInfo = true;
		outer.trackInfoScrollY = 0;
		outer.showDialog(2);
	}

	final Radio234640 outer;
	final AudioItem item;
}
