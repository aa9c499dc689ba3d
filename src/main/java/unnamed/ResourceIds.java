/*
 * Exposes R.styleable arrays to classes in this package, so a view can pass the array to
 * obtainStyledAttributes and read its values by index.
 */
package unnamed;

import com.mivorio.dev241078.app226377.R;

/** The app's styleables, for the views that read their attributes. */
public final class ResourceIds {
    private ResourceIds() {
    }

    public static final class Styleable {
        /** Index 0 is the scrim drawn over the system-inset strips. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
