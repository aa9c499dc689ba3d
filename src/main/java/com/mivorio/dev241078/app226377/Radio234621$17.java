package com.mivorio.dev241078.app226377;

final class Radio234621$17
implements Runnable
{
	final Radio234621 radio;
	final AudioItem item;

	Radio234621$17(Radio234621 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show the dialog with empty track details
		radio.removeDialog( 3 );
		radio.pendingTask = null;

		// Same steps as the track-info listener, except no details are known and pendingAudioItem is cleared
		// before the fields are set.
		radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		// The fields are set before showing so the dialog never reads values left from an earlier
		// track.
		radio.showDialog( 2 );
	}
}
