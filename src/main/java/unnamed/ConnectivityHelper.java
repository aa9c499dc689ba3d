package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the running application, read from the system's ConnectivityManager. */
public final class ConnectivityHelper {
    private ConnectivityHelper() {
    }

    private static NetworkInfo activeNetwork() {
        try {
            Context context = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
