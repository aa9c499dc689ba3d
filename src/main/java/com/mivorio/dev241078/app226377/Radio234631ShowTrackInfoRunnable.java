/*
 * Runnable that closes dialog 3, clears gettingTrackInfo and trackInfoTask, resets the scroll
 * position, and fills the track-info fields from the item's title and description. It then opens
 * dialog 2.
 */
package com.mivorio.dev241078.app226377;

final class Radio234631ShowTrackInfoRunnable implements Runnable {
    final AudioItem track;
    Radio234631ShowTrackInfoRunnable(final Radio234631 radio, AudioItem item) {
        super();
        owner = radio;
        track = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.gettingTrackInfo = null;
        owner.trackInfoScrollY = 0;
        // Only title and description come from the track. Every other field is cleared so nothing
        // from a previous track remains.
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoTask = null;
        // Set last before showDialog(2), so the flag already holds when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio234631 owner;
}
