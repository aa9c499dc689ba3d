/*
 * Removes dialog 3 from the outer Radio234617 and shows a long toast built from a fixed string
 * resource id.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234617$18 implements Runnable {

    final /* synthetic */  Radio234617 outer;

    Radio234617$18(Radio234617 outerVar) {
        super();
        outer = outerVar;
        return;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, 2131559187, 1).show();
        return;
    }
}
