/*
 * Removes dialog 3 and shows the track_info_failed string as a long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234644$18
	implements Runnable
{
	final Radio234644 owner;

	Radio234644$18(Radio234644 radio)
	{
		owner = radio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.track_info_failed, Toast.LENGTH_LONG).show();
	}
}
