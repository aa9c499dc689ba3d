/*
 * Both methods work on the same string resource id: one reads it from ApplicationInfo, the other
 * resolves it to text.
 */
package unnamed;

import android.content.Context;

/**
 * The screens' default share text names the app: they keep the app label's string resource from
 * getDefaultColor and turn it into text with getLabel.
 */
public final class ResourceColors {
    private ResourceColors() {
    }

    /** The string resource of the application's label (android:label in the manifest). */
    public static int getDefaultColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        // The id must name a string resource; for 0, getString throws Resources.NotFoundException.
        return context.getString(labelRes);
    }
}
