/*
 * Closes dialog 3 and shows a long toast with the can_not_retrieve_trackinfo string on the owner.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234616$18 implements Runnable {
    final Radio234616 owner;

    Radio234616$18(final Radio234616 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.can_not_retrieve_trackinfo, Toast.LENGTH_LONG).show();
    }
}
