/*
 * Download listener tied to one audio item. For status -3 or -1 it stores the received content in
 * the outer object's lastBadHtml and ignores every other code. On track stats it asks the outer
 * object to show info for that item.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234641$15
implements Downloader.DownloadListener {
    final /* synthetic */ Radio234641 outer;
    final /* synthetic */ AudioItem item;

    Radio234641$15(Radio234641 radio234641, AudioItem audioItem) {
        this.outer = radio234641;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String content, int status) {
        switch (status) {
            case -3: 
            case -1: {
                this.outer.lastBadHtml = content;
                break;
            }
        }
    }

    @Override
    public final void onTrackStats(TrackStats trackStats) {
        this.outer.showTrackInfo(this.item, trackStats);
    }
}
