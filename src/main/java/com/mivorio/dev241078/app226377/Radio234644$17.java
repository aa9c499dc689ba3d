/*
 * Removes dialog 3, clears the pending task and item, then shows dialog 2 for one item using only
 * its title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev241078.app226377;

final class Radio234644$17
	implements Runnable
{
	final Radio234644 owner;
	final AudioItem item;

	Radio234644$17(Radio234644 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
