/*
 * Listener that, when track details arrive, removes dialog 3, clears pendingTask and
 * pendingAudioItem, copies the item's title and description and the info's artist, album and year
 * into radio, resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234621$16
implements TrackInfoListener
{
	final Radio234621 radio;
	final AudioItem item;

	Radio234621$16(Radio234621 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo info )
	{
		// Populate the track info members and show the dialog
		radio.removeDialog( 3 );
		radio.pendingTask = null;

		radio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.pendingAudioItem = null;
		radio.showDialog( 2 );
	}
}
