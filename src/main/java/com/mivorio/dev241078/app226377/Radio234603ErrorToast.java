/*
 * Closes dialog 3 on the owner and shows a long toast with the TRACKINFO_FAILED message.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234603ErrorToast implements Runnable {
    final Radio234603 owner;

    Radio234603ErrorToast(Radio234603 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.TRACKINFO_FAILED, Toast.LENGTH_LONG).show();
    }
}
