/*
 * A Runnable that closes dialog 3 on the given Radio234613 and fills its track-info fields from
 * the item's title and description only. It blanks the artist, album, year and shoutcast fields,
 * clears the pending task and item, resets scrolling and opens dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class ShowTrackInfoTask implements Runnable 
{
	ShowTrackInfoTask(Radio234613 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	final Radio234613 outer;
	final AudioItem item;
	
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
