package com.mivorio.dev241078.app226377;

final class Radio234611$17
	implements Runnable
{

	final Radio234611 this$0;
	private final AudioItem val$track;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		// trackInfoItem is cleared before the fields change, unlike the track info listener,
		// which updates fields first.
		this$0.trackInfoItem = null;
		// No lookup result is available here, so everything except title and description is left
		// blank.
		this$0.trackInfoTitle = val$track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio234611$17(Radio234611 activity, AudioItem track)
	{
		super();
		this$0 = activity;
		val$track = track;
	}
}
