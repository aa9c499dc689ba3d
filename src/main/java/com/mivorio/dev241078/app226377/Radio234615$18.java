/*
 * Removes dialog 3 and shows the track_info_failed string as a long Toast, using the Radio234615
 * as the Context.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234615$18 implements Runnable {
    final Radio234615 radio;

    Radio234615$18(Radio234615 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
