/*
 * Relays download events for one audio item to the outer Radio234617, recording the filename for
 * two statuses and passing track statistics on together with the captured item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234617$15 implements Downloader.DownloadListener {

    final /* synthetic */  Radio234617 outer;
    final /* synthetic */  AudioItem item;

    Radio234617$15(Radio234617 outerVar, AudioItem item) {
        super();
        outer = outerVar;
        this.item = item;
        return;
    }

    @Override
    public final void onDownloadStatus(String filename, int status) {
        // Statuses -3 and -1 both record the filename.
        switch (status) {
            case -3: {
            }
            case -1: {
                outer.lastDownloadFilename = filename;
            }
            default: {
                // Every other status leaves lastDownloadFilename unchanged.
                return;
            }
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats) {
        // Forwards the stats along with the item this listener was created for, so they stay tied
        // to that item.
        Radio234617.access$4800(outer, item, trackStats);
    }
}
