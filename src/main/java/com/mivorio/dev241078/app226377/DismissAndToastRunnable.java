/*
 * Runnable that closes dialog 3 on the given Radio234600 and shows a long toast with the
 * track_info_failed message.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class DismissAndToastRunnable implements Runnable {

    DismissAndToastRunnable(Radio234600 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }

    final Radio234600 radio;
}
