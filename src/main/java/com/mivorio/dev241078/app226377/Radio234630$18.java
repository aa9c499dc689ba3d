/*
 * Closes dialog 3 and shows a long toast with a fixed string resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234630$18 implements Runnable {
    final Radio234630 this$0;

     Radio234630$18(Radio234630 radio234630) {
        this.this$0 = radio234630;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, 2131559187, 1).show();
    }
}
