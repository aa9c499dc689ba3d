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

	/**
	 * Replaces dialog 3 with dialog 2. Title and location always come from item. A null info
	 * blanks artist, album and genre, and the comment is always blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Radio234613.stopTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;

		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoGenre = info.genre;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoGenre = "";
		}

		outer.trackInfoComment = "";
		outer.trackInfoLocation = item.location;
		Radio234613.updateTrackInfoText(outer);
		outer.showingTrackInfo = true;
		Radio234613.resetTrackInfoView(outer);
        outer.showDialog(2);
	}
}
