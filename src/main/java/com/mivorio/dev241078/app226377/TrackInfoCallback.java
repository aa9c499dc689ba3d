/*
 * Takes one item's track-info result and shows it through Radio234613. It closes dialog 3, clears
 * the pending task and item, and copies the item's title and description and the result's artist,
 * album and year into the activity, then opens dialog 2. A null result leaves artist, album and
 * year blank instead.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class TrackInfoCallback implements TrackInfoListener 
{
	TrackInfoCallback(
			Radio234613 outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	final Radio234613 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;

		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
        outer.showDialog(2);
	}
}
