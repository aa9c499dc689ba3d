package com.mivorio.dev241078.app226377;

import android.widget.Toast;

/**
 * Removes the track info progress dialog and shows a long toast
 * in its place.
 */
final class Radio234599$18 implements Runnable {
	final Radio234599 radio;

	Radio234599$18(final Radio234599 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, and no info dialog follows.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
	}

}
