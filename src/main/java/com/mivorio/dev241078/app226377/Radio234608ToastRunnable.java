/*
 * Removes dialog 3 and shows the track_info_failed string as a long toast on the activity.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234608ToastRunnable implements Runnable {

    final Radio234608 outer;

    Radio234608ToastRunnable(Radio234608 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
