/*
 * Shows track info for one audio item using only its title and description, leaving every other
 * field blank, then displays dialog 2; unlike Radio234617$16, it calls access$7200 before the
 * fields are set.
 */
package com.mivorio.dev241078.app226377;

final class Radio234617$17 implements Runnable {

    final /* synthetic */  Radio234617 outer;
    final /* synthetic */  AudioItem item;

    Radio234617$17(Radio234617 outerVar, AudioItem item) {
        super();
        outer = outerVar;
        this.item = item;
        return;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio234617.access$6900(outer);
        Radio234617.access$7200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio234617.access$6700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        return;
    }
}
