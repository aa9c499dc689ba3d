/*
 * Runnable that removes the owner's dialog 3, then shows a toast with a fixed string resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ShowErrorToastTask implements Runnable {
	final Radio234620 owner;

	ShowErrorToastTask(Radio234620 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, 2131559187, 1).show();
	}
}
