/*
 * Runnable that dismisses dialog 3 on the radio, then shows the track_info_failed string as a long
 * toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class InfoErrorToast implements Runnable {
	final Radio234618 radio;
	InfoErrorToast(Radio234618 theRadio) {
		radio = theRadio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.track_info_failed, Toast.LENGTH_LONG)
			.show();
	}
}
