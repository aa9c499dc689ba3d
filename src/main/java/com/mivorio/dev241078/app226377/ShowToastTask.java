/*
 * A Runnable that closes dialog 3 on the given Radio234613 and shows the track_info_unavailable
 * string as a long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ShowToastTask implements Runnable 
{
	ShowToastTask(Radio234613 outer)
	{
		this.outer = outer;
	}
	
	final Radio234613 outer;
	
	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.track_info_unavailable, Toast.LENGTH_LONG).show();
	}
}
