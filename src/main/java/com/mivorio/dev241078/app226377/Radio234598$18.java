/*
 * Removes dialog 3 and shows a long toast with the no_track_info_available string, leaving the
 * outer track-info fields unchanged.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234598$18 implements Runnable {

	Radio234598$18(Radio234598 caller) {this.outer = caller;}

	final Radio234598 outer;

	@Override
	public final void run() {
        outer.removeDialog(3);
	    Toast.makeText(outer, R.string.no_track_info_available, Toast.LENGTH_LONG).show();
	}
}
