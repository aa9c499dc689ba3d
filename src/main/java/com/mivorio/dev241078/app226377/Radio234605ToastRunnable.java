/*
 * Closes dialog 3 and shows a long toast with the track_info_failed message.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234605ToastRunnable
        implements Runnable
{

    final Radio234605 activity;

    Radio234605ToastRunnable(Radio234605 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
