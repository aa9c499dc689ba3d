/*
 * Runnable that closes dialog 3 on the owner and then shows the track_info_failed string as a long
 * toast, using the owner as the context.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234631ShowToastRunnable implements Runnable {
    Radio234631ShowToastRunnable(final Radio234631 radio) {
        super();
        owner = radio;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the track info paths do, then shows a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }

    final Radio234631 owner;
}
