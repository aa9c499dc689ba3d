/*
 * Runnable that dismisses the parent's dialog with id 3, then shows a long toast with the item
 * error message.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ErrorToast implements Runnable {
	final Radio234627 parent;
	
	ErrorToast(Radio234627 parentIn) {
		parent = parentIn;
	}

	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.error_item, 
				Toast.LENGTH_LONG).show();
	}
}
