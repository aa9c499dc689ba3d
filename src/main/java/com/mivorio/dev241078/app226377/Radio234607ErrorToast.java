/*
 * When run, removes the host's dialog 3 and shows a long toast reporting a track info error.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234607ErrorToast implements Runnable
{
	Radio234607ErrorToast(Radio234607 host)
	{
		this.host = host;
	}
	
	@Override
	public final void run()
	{
		host.removeDialog(3);
		Toast.makeText(host, R.string.toast_track_info_error, Toast.LENGTH_LONG).show();
	}

	final Radio234607 host;
}
