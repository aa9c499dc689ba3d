/*
 * Removes dialog 3 and shows a long toast with the track_info_failed string; it holds only the
 * outer object, with no item.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234643$18 implements Runnable
{
    final Radio234643 outer;

    Radio234643$18(final Radio234643 outer) {
        super();
        this.outer = outer;
    }

    @Override
	public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }
}
