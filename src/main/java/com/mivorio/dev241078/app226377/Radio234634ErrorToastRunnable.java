/*
 * Closes dialog 3 on the Radio234634 activity and shows a toast built from a fixed string
 * resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234634ErrorToastRunnable
  implements Runnable
{
  final Radio234634 radio;

  Radio234634ErrorToastRunnable(Radio234634 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, 2131559187, 1).show();
  }
}
