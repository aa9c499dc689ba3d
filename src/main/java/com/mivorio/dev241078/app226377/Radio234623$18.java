/*
 * Runnable that removes dialog 3 on the given Radio234623, then shows a long toast with the
 * track_info_failed string.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234623$18 implements Runnable
{
	final Radio234623 this$0;

	Radio234623$18(Radio234623 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.track_info_failed, Toast.LENGTH_LONG).show();
	}
}
