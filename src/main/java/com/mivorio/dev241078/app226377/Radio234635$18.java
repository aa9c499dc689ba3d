/*
 * Removes dialog 3, then shows a long toast (duration 1) with the given string resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234635$18 implements Runnable {

    final Radio234635 radio;

    Radio234635$18(final Radio234635 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, 2131559187, 1).show();
    }
}
