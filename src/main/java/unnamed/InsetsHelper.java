package unnamed;

import android.support.v4.view.ViewCompat;
import android.view.View;

/** Hands on to the support library's ViewCompat. */
public final class InsetsHelper {
    private InsetsHelper() {
    }

    public static void postInvalidateOnAnimation(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
