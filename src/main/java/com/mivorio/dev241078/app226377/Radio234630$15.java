/*
 * Download callback for one AudioItem: it forwards the TrackStats to Radio234630 on completion,
 * and on failure stores the returned content in lastBadHtml for codes -3 or -1.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234630$15 implements Downloader.DownloadListener {
    final Radio234630 this$0;
    final AudioItem val$item;

     Radio234630$15(Radio234630 radio234630, AudioItem audioitem) {
        this.this$0 = radio234630;
        this.val$item = audioitem;
    }

    @Override
    public final void onFailure(String content, int code) {
        if (code == -3 || code == -1)
            this.this$0.lastBadHtml = content;
    }

    @Override
    public final void onComplete(TrackStats trackstats) {
        // The item captured at construction is passed along with the stats.
        Radio234630.access$4800(this.this$0, this.val$item, trackstats);
    }
}
