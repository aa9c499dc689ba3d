/*
 * Runnable that closes dialog 3 on a Radio234638 and then shows the error_invalid_track_info
 * string as a long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234638ShowToastTask implements Runnable {
	final Radio234638 owner;

	Radio234638ShowToastTask(Radio234638 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first, then invalid track info is reported with a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.error_invalid_track_info, Toast.LENGTH_LONG).show();
	}
}
