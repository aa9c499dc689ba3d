/*
 * Removes dialog 3 and shows a long toast with the track_info_failed string.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234640$18
	implements Runnable
{

	Radio234640$18(Radio234640 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.track_info_failed, Toast.LENGTH_LONG).show();
	}

	final Radio234640 outer;
}
