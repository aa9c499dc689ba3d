/*
 * An implementation sets fields such as decodeFormat on the builder it receives.
 */
package unnamed;

/** App-wide options for the image loader, applied to its builder before it is built. */
public interface ImageLoaderConfig {
    void applyOptions(ImageLoaderBuilder builder);
}
