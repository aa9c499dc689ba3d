/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description.
 * It removes dialog 3, dismisses the wait dialog and prepares the track-info dialog. It then
 * clears artist, album, year and shoutcast on the radio, refreshes the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234602_ShowTrackInfoRunnable implements Runnable
{
	final Radio234602 radio;
	final AudioItem audioItem;

	Radio234602_ShowTrackInfoRunnable(Radio234602 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio234602.dismissWaitDialog(radio);
		// The dialog is prepared before the fields are filled here, whereas
		// Radio234602_TrackInfoListener prepares it only after refreshing the views.
		Radio234602.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		Radio234602.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
