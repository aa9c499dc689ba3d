/*
 * Removes dialog 3 and shows a long toast with the track_info_failed string.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234626$18 implements Runnable
{
    Radio234626$18(Radio234626 radio)
    {
        this.radio = radio;
    }

    final Radio234626 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
