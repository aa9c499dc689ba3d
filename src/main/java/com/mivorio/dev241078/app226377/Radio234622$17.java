package com.mivorio.dev241078.app226377;

final class Radio234622$17
    implements Runnable
{
    final AudioItem item;
    final Radio234622 owner;

    Radio234622$17(Radio234622 radio234622, AudioItem audioitem)
    {
        super();
        owner = radio234622;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        // Unlike the listener, this clears pendingTrack before the fields are assigned.
        // Only the title and description come from the item.
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        Radio234622 activity = owner;
        activity.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
