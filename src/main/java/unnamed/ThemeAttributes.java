/*
 * Static helpers only: theme lookups go through the Context's current theme, and the colour maths
 * works on packed ARGB ints.
 */
package unnamed;

import android.content.Context;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/** Colours taken from the current theme, and colours derived from them for the player controls. */
public final class ThemeAttributes {
    /**
     * Partly transparent white and black, with alpha 0xDF.
     */
    private static final int LIGHT = 0xDFFFFFFF;
    private static final int DARK = 0xDF000000;

    private ThemeAttributes() {
    }

    /** The resource a theme attribute points to, or 0 when the theme does not set it to a resource. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows chains of attribute references down to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static int getColor(Context context, int colorRes) {
        return android.support.v4.content.ContextCompat.getColor(context, colorRes);
    }

    /** Light text/icon colour on a dark colour, dark on a light one. */
    public static int getContrastColor(int color) {
        // OR-ing in 0xFF000000 judges the RGB part alone: black has luminance 0 and gets LIGHT,
        // while white has luminance 1 and gets DARK.
        return ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5 ? DARK : LIGHT;
    }

    /** The two colours mixed half and half. */
    public static int blendColor(int color, int other) {
        // Each channel, alpha included, is averaged and truncated: 0xFFFF0000 with 0xFF0000FF
        // gives 0xFF7F007F.
        return ColorUtils.blendARGB(color, other, 0.5f);
    }
}
