/*
 * Runnable that closes dialog 3 of the owning Radio234611 and shows a long toast with
 * track_info_failed.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234611$18
	implements Runnable
{

	final Radio234611 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.track_info_failed, Toast.LENGTH_LONG).show();
	}

	Radio234611$18(Radio234611 activity)
	{
		super();
		this$0 = activity;
	}
}
