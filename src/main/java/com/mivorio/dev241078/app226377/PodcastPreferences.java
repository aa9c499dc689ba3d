/*
 * Reads the stream mode from the private preferences file named by PREFS under STREAM_MODE,
 * falling back to STREAM when unset. A stored name that is no StreamMode constant makes valueOf
 * throw IllegalArgumentException.
 */
package com.mivorio.dev241078.app226377;

import android.content.Context;

import unnamed.StreamMode;

/** The app's player settings, kept in its shared preferences. */
public final class PodcastPreferences {
    private static final String PREFS = "com.mivorio.dev241078.app226377.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static StreamMode getStreamMode(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("STREAM_MODE", StreamMode.STREAM.name());
        return StreamMode.valueOf(name);
    }
}
