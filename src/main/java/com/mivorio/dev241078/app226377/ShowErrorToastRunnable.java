/*
 * Closes owner's dialog 3 and shows the track_info_failed text as a long toast, so run must be
 * posted to the UI thread.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ShowErrorToastRunnable implements Runnable {
    final Radio234636 owner;

    ShowErrorToastRunnable(Radio234636 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
