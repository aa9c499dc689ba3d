package unnamed;

import android.content.Context;
import android.content.Intent;

/** Starts services the way each Android version wants: hands on to support-compat's ContextCompat. */
public final class fk {
    private fk() {
    }

    public static void startForegroundService(Context context, Intent intent) {
        android.support.v4.content.ContextCompat.startForegroundService(context, intent);
    }
}
