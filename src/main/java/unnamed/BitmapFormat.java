package unnamed;

/** Pixel format that decoded images should use. */
public enum BitmapFormat {
    PREFER_ARGB_8888
}
