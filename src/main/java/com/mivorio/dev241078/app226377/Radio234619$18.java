/*
 * Closes dialog 3 and shows a long toast with the track_info_failed string on radio.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234619$18
    implements Runnable
{
    Radio234619$18(Radio234619 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }

    final Radio234619 radio;
}
