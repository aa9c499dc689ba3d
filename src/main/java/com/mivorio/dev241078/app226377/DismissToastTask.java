package com.mivorio.dev241078.app226377;

import android.app.Activity;
import android.widget.Toast;

/**
 * A task which removes the owner's progress dialog and then shows a long
 * Toast.
 * 
 */
final class DismissToastTask implements Runnable {

	final Radio234642 owner;

	DismissToastTask(Radio234642 owner) {
		this.owner = owner;
	}

	@Override
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		final Activity activity = this.owner;
		final int dlg = 3;
		// This is the same dialog id the track-info tasks remove. The Toast is shown directly, so
		// this must run on the UI thread.
		activity.removeDialog(dlg);
		Toast.makeText(activity, R.string.aac_track_info_error, Toast.LENGTH_LONG)
				.show();
	}
}
