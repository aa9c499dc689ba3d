/*
 * Static queries on the active network that need no Context argument. activeNetwork reaches the
 * application object by reflection and asks its ConnectivityManager, and each query reads the
 * returned NetworkInfo.
 */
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
            // AppGlobals is not public API, so it is reached by reflection. Any reflective failure
            // makes every query return false.
            Context context = (Context) Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null manager or a null active network likewise reads as not connected.
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Connected through Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Connected, and not roaming, so a track download may start. */
    public static boolean canDownload() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && !info.isRoaming();
    }
}
