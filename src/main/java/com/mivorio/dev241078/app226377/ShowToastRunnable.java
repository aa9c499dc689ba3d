/*
 * When run, closes dialog 3 on the Radio234624 activity and shows the track_info_failed string as
 * a long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ShowToastRunnable implements Runnable
{
    final Radio234624 radio;

    ShowToastRunnable( final Radio234624 activity )
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog( 3 );
        Toast.makeText( radio, R.string.track_info_failed, Toast.LENGTH_LONG ).show( );
    }
}
