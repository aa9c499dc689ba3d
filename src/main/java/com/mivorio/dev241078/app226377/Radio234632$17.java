/*
 * Opens the track-info dialog for one item using only its title and description, with artist,
 * album, year and the shoutcast field left empty.
 */
package com.mivorio.dev241078.app226377;

final class Radio234632$17 implements Runnable {
    final Radio234632 activity;
    final AudioItem item;

    Radio234632$17(Radio234632 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Same order as the track-info listener: close dialog 3 and clear the task and pending
        // item before showing dialog 2.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
