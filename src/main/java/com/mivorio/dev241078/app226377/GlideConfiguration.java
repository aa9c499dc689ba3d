/*
 * Image-loader configuration that sets the builder's decode format so decoded bitmaps prefer
 * ARGB_8888.
 */
package com.mivorio.dev241078.app226377;

import unnamed.BitmapFormat;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageLoaderConfig;

public class GlideConfiguration implements ImageLoaderConfig {
    @Override
    public final void applyOptions(ImageLoaderBuilder builder) {
        builder.decodeFormat = BitmapFormat.PREFER_ARGB_8888;
    }
}
