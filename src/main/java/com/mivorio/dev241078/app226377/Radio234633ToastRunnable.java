/*
 * Removes dialog 3 and shows a long toast with the track_info_failed string, using the radio as
 * the context.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234633ToastRunnable implements Runnable {
    final Radio234633 radio;

    Radio234633ToastRunnable(Radio234633 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
