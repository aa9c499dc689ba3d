/*
 * A LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * the static TextureLimits fields and then stops drawing.
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.TextureLimits;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context) {
        super(context);
        // ViewGroups skip onDraw by default; clearing the flag lets the first draw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The limits are read only from a hardware-accelerated canvas on API 14 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // Turning the flag back on after one pass means later frames skip this work.
        setWillNotDraw(true);
    }
}
