package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

final class Radio234597$15 implements Downloader.DownloadListener {
	final Radio234597 this$0;
	final AudioItem val$item;

	Radio234597$15(Radio234597 radio234597, AudioItem audioitem) {
		this$0 = radio234597;
		val$item = audioitem;
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only codes -3 and -1 store the text in lastBadHtml. All other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			return;
		}
	}

	@Override
	public final void onTrackStats(TrackStats trackstats) {
		Radio234597.access$4800(this$0, val$item, trackstats);
	}
}
