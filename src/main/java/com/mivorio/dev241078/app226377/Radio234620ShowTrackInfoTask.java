/*
 * Runs once on the owner. It removes dialog 3, calls resetTrackInfo and refreshTrackInfoDialog,
 * writes the item's title and description with the other fields emptied, calls
 * fetchExtraTrackInfo, and sets showingTrackInfo before showDialog(2). Any values the first two
 * calls put in these fields are overwritten here.
 */
package com.mivorio.dev241078.app226377;

/**
 * Shows the track-info dialog with only the item's title and description. Unlike
 * TrackInfoDialogListener, it refreshes before setting the fields.
 */
final class Radio234620ShowTrackInfoTask implements Runnable {
	final Radio234620 owner;
	final AudioItem item;

	Radio234620ShowTrackInfoTask(Radio234620 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.refreshTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.fetchExtraTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
