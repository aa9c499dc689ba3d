/*
 * Closes dialog 3 and shows a long toast with the refresh_failed string.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234612$18 implements Runnable {

	final Radio234612 radio;
	
	Radio234612$18(Radio234612 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,R.string.refresh_failed, Toast.LENGTH_LONG).show();		    	
	}
}
