/*
 * Closes dialog 3 and shows a long toast saying the track-info lookup failed.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234601$18 implements Runnable {
	final Radio234601 owner;

	Radio234601$18(Radio234601 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.track_info_failed, Toast.LENGTH_LONG)
				.show();
	}
}
