/*
 * Fills the radio's track-info fields from a TrackInfo callback and then shows dialog 2. Title and
 * description always come from the bound AudioItem, and shoutcast is always cleared. Dialog 3 and
 * the wait dialog are removed first, and the views are refreshed before showingTrackInfo is set.
 */
package com.mivorio.dev241078.app226377;

import unnamed.TrackInfo;
import unnamed.TrackInfoListener;

final class Radio234602_TrackInfoListener implements TrackInfoListener
{
	final Radio234602 radio;
	final AudioItem audioItem;

	Radio234602_TrackInfoListener(Radio234602 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio234602.dismissWaitDialog(radio);
		radio.trackInfoTitle = audioItem.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left empty instead
		// of failing.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
        }
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio234602.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Called after the views have been refreshed, unlike in Radio234602_ShowTrackInfoRunnable,
		// which prepares the dialog before filling the fields.
		Radio234602.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
    }
}
