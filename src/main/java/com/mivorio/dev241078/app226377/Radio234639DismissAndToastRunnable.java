/*
 * Runnable that closes dialog 3 on a Radio234639 and then shows the track_info_failed string as a
 * long toast.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234639DismissAndToastRunnable
        implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }

    Radio234639DismissAndToastRunnable(final Radio234639 listener) {
        outer = listener;
    }

    /**
     * The owner whose dialog is removed and which serves as the toast's context.
     */
    final Radio234639 outer;
}
