/*
 * Closes dialog 3 and shows the track_info_failed message as a long toast on the activity.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234632$18 implements Runnable {
    final Radio234632 activity;

    Radio234632$18(Radio234632 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
