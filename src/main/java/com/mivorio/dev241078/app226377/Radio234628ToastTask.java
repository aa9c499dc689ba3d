package com.mivorio.dev241078.app226377;

import android.widget.Toast;

/** Closes the progress dialog and shows a message as a long toast. */
final class Radio234628ToastTask implements Runnable {
    final Radio234628 owner;

    Radio234628ToastTask(Radio234628 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // As a Runnable, this can be posted to the UI thread, where toasts must be shown.
        owner.removeDialog(3);
        // String resource with the message to show.
        Toast toast = Toast.makeText(owner, R.string.track_info_failed, Toast.LENGTH_LONG);
        toast.show();
    }
}
