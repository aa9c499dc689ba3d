/*
 * Removes dialog 3 and shows the track_info_failed string as a long toast over the activity.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234622$18
    implements Runnable
{
    final Radio234622 owner;

    Radio234622$18(Radio234622 radio234622)
    {
        super();
        owner = radio234622;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
