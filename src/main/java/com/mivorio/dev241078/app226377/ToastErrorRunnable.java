/*
 * Closes dialog 3 on the outer and shows the cannotTune string as a long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {

	final Radio234606 outer;

	ToastErrorRunnable(final Radio234606 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.cannotTune, Toast.LENGTH_LONG).show();
	}
}
