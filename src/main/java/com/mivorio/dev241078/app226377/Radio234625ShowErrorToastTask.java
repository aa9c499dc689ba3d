/*
 * Closes dialog 3 on the Radio234625 activity and then shows a long toast built from an error
 * string resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234625ShowErrorToastTask implements Runnable {
   final Radio234625 radio;

   Radio234625ShowErrorToastTask(Radio234625 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, 2131559187, 1).show();
   }
}
