/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description. It blanks
 * artist, album, year and shoutcast, after removing dialog 3 and clearing infoTask and infoItem.
 */
package com.mivorio.dev241078.app226377;

final class Radio234623$17 implements Runnable
{
	final Radio234623 this$0;
	final AudioItem val$item;

	Radio234623$17(Radio234623 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.infoItem = null;

		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.infoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
