/*
 * Static helpers whose bodies are empty: loadBanner leaves the placeholder layout untouched and
 * reset changes nothing. The private constructor prevents instances.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: ads are not part of this build, so the placeholder stays empty and
 * nothing is loaded or shown.
 */
public final class AdBannerHelper {
    private AdBannerHelper() {
    }

    /** Would fill the placeholder with a banner; the stand-in leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout placeholder) {
    }

    /** Would let the next loadBanner fetch a new banner; the stand-in has no state. */
    public static void reset() {
    }
}
