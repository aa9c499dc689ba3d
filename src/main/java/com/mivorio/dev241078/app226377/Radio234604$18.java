/*
 * Removes dialog 3 and shows a long toast with the track_info_failed string over the owner.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234604$18 implements Runnable {
    Radio234604$18(Radio234604 owner) {
    	super();

    	this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.track_info_failed, Toast.LENGTH_LONG).show();
    }

    final Radio234604 owner;
}
