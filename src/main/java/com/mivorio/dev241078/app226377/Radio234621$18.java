/*
 * Runnable that removes dialog 3 on radio and shows the trackinfo_cancelled string as a long
 * toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234621$18
implements Runnable
{
	final Radio234621 radio;

	Radio234621$18(Radio234621 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog( 3 );

		Toast.makeText( radio, R.string.trackinfo_cancelled, Toast.LENGTH_LONG ).show();
	}
}
