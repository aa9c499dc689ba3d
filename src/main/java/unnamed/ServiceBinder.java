/*
 * The binder holds the service weakly, so it does not keep a destroyed service reachable;
 * serviceRef.get() may then return null.
 */
package unnamed;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that a local service returns from onBind; clients take the service from serviceRef. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
