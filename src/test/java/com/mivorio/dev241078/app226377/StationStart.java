/*
 * Opens one station under Robolectric as a manual aid; the station comes from the station system
 * property and defaults to Radio234595. It prints the activity title and every visible, non-empty
 * text depth-first. It then draws the decor view into a bitmap of the same size and writes it as a
 * PNG under target, relative to the working directory.
 */
package com.mivorio.dev241078.app226377;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: `mvn -B test -Dtest=StationStart -Dstation=Radio234595` opens the named station from its
 * launcher entry under Robolectric, prints the texts it shows and writes target/<station>.png. Not part
 * of the normal test run (surefire excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationStart {
    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "Radio234595");
        Host host = new Host();
        Activity activity = host.open(station).get();
        System.out.println("== " + station + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        // The stream is closed even if compress throws.
        try (OutputStream out = new FileOutputStream("target/" + station + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/" + station + ".png");
        host.close();
    }

    private static void print(View view) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
