/*
 * Shows dialog 2 for the captured item with only its title and description, blanking artist,
 * album, year and trackInfoShoutcast, after removing dialog 3 and clearing the current task and
 * pending item.
 */
package com.mivorio.dev241078.app226377;

final class Radio234640$17
	implements Runnable
{

	Radio234640$17(Radio234640 radio, AudioItem audioitem)
	{
		outer = radio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.currentTask = null;
		outer.trackInfoScrollY = 0;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.pendingItem = null;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio234640 outer;
	final AudioItem item;
}
