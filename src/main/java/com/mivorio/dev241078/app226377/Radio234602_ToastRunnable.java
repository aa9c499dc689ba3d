/*
 * Runnable that removes dialog 3 from the radio and shows a toast with a string resource ID and
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234602_ToastRunnable implements Runnable
{
	final Radio234602 radio;

	Radio234602_ToastRunnable(Radio234602 radio)
	{
		this.radio = radio;
    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			2131559187,
			1).show();
    }
}
