/*
 * Downloader listener pairing one AudioItem with a Radio234642. Parsed stats go to showTrackInfo
 * with that item. The page text from status -1 (page not fetched) or -3 (no figures found) is kept
 * as lastBadHtml.
 */
package com.mivorio.dev241078.app226377;

import unnamed.Downloader;
import unnamed.TrackStats;

/**
 * Receives the callbacks of a {@link unnamed.Downloader} on behalf of a
 * {@link Radio234642} and one of its {@link AudioItem}s.
 * 
 */
final class Radio234642TrackInfoDownloadListener implements Downloader.DownloadListener {

	/**
	 * The owner whose lastBadHtml and showTrackInfo are used.
	 */
	final Radio234642 owner;
	final AudioItem item;

	/**
	 * @param owner
	 * @param item
	 */
	Radio234642TrackInfoDownloadListener(Radio234642 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	/** @see unnamed.Downloader.DownloadListener#onError(java.lang.String, int) */
	public final void onStatus(String resource, int cause) {
		// Only causes -3 and -1 record the resource as lastBadHtml; every other cause is ignored.
		switch (cause) {
		case -3:
		case -1: {
			// Overwrites the page kept from any earlier failed read.
			this.owner.lastBadHtml = resource;
		}
		}
	}

	@Override
	/** @see unnamed.Downloader.DownloadListener#onTrackStatsLoaded(unnamed.TrackStats) */
	public final void onTrackStats(TrackStats trackStats) {
		// All handling of the downloaded stats is left to the owner, together with the item they
		// belong to.
		this.owner.showTrackInfo(this.item, trackStats);
	}
}
