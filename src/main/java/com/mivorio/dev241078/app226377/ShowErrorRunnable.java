/*
 * Removes dialog 3 from the radio, then shows the audioNoTrackInfo message as a long toast, using
 * the radio as the toast's Context.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class ShowErrorRunnable implements Runnable {
    
    final Radio234610 radio;
    
    ShowErrorRunnable(Radio234610 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.audioNoTrackInfo,
                       Toast.LENGTH_LONG).show();
    }
    
}
