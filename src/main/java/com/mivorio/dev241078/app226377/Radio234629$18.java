/*
 * A Runnable that removes dialog 3 from the activity and shows a toast with a string resource.
 */
package com.mivorio.dev241078.app226377;

import android.widget.Toast;

final class Radio234629$18 implements Runnable {
    
    final Radio234629 outer;
    
    Radio234629$18(Radio234629 activity)
    {
        outer = activity;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, 2131559187, 1).show();
    }
}
