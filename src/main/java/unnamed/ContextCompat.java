package unnamed;

import android.content.Context;

/** Hands on to the support library's ContextCompat. */
public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return android.support.v4.content.ContextCompat.checkSelfPermission(context, permission);
    }
}
