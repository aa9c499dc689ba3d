/*
 * Closes dialog 3 and shows a long toast saying stream information could not be found.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234637$18 implements Runnable {
    final Radio234637 radio;

    Radio234637$18(Radio234637 activity) {
        this.radio = activity;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, 
                R.string.text_info_could_not_find_stream_information, 
                Toast.LENGTH_LONG).show();
    }
}
