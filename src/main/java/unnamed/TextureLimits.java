/*
 * Public static fields shared across the app; anything that reads them before the first draw gets
 * the 2048 defaults.
 */
package unnamed;

/** Largest bitmap a hardware canvas can draw, read on the first draw of MaxTextureSizeLinearLayout. */
public final class TextureLimits {
    /** 2048 until read: the texture size that every OpenGL ES 2.0 device supports. */
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
