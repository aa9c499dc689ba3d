/*
 * Runnable that closes dialog 3 and shows the track_info_failed message in a long toast instead of
 * the info dialog.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234641$18
implements Runnable {
    final /* synthetic */ Radio234641 outer;

    Radio234641$18(Radio234641 radio234641) {
        this.outer = radio234641;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
