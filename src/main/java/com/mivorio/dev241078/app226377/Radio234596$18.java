/*
 * Runnable that closes dialog 3 and shows a long toast with the track_info_failed string.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234596$18
  implements Runnable
{
  final Radio234596 radio;
  
  Radio234596$18(Radio234596 caller) {
        radio = caller;
    }
  
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.track_info_failed, Toast.LENGTH_LONG).show();
  }
}
