package com.mivorio.dev241078.app226377;

/**
 * Shows the track dialog from the item alone: title and description, with artist, album, year and
 * shoutcast cleared.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Radio234624 radio;
    final AudioItem item;

    ShowTrackInfoRunnable( final Radio234624 activity, final AudioItem audioItem )
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Radio234624.access$6900( radio );

        Radio234624.access$7200( radio );

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio234624.access$6700( radio );
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
