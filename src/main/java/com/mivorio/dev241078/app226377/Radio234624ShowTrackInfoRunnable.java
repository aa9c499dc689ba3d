/*
 * Runs once to swap dialog 3 for dialog 2 on the radio. trackInfoTask and pendingTrackInfoItem are
 * cleared first and the item's text fields copied in. trackInfoScrollY is reset to 0 and
 * showingTrackInfo set before showDialog(2), so the dialog opens with the new values at scroll
 * position 0.
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows the track dialog from the item alone: title and description, with artist, album, year and
 * shoutcast cleared.
 */
final class Radio234624ShowTrackInfoRunnable implements Runnable
{
    final Radio234624 radio;
    final AudioItem item;

    Radio234624ShowTrackInfoRunnable( final Radio234624 activity, final AudioItem audioItem )
    {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        radio.trackInfoTask = null;

        radio.pendingTrackInfoItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
