/*
 * On a failed track-info lookup, closes dialog 3 and shows the track_info_failed string as a long
 * toast on the radio activity.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234609$18 implements Runnable {
   final Radio234609 radio;

   Radio234609$18(Radio234609 radio) {
      super();
      this.radio = radio;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
   }
}
