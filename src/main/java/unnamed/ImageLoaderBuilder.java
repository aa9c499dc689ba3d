package unnamed;

/** The image loader's options that an ImageLoaderConfig may set. */
public class ImageLoaderBuilder {
    /** null leaves the decoder's own choice. */
    public BitmapFormat decodeFormat;
}
