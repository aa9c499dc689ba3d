package unnamed;

import java.util.HashSet;

/** The set of URIs a service is downloading; used on the service's main thread only. */
public class UriSet<E> extends HashSet<E> {
}
