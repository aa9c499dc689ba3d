/*
 * Removes dialog 3 from the Radio234597 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234597$18 implements Runnable {
	final Radio234597 this$0;

	Radio234597$18(Radio234597 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, 2131559187, 1).show();
	}
}
