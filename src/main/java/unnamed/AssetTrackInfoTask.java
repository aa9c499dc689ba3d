/*
 * AsyncTask over an asset file descriptor. When infoListener is set, tags are read into info and
 * null is returned. Otherwise the audio header is read into TrackStats, and a missing header or an
 * IOException goes to fail with -3 or -1.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads an asset's figures from its audio header, like TrackInfoLoader does for a file. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    /** The status of a failed read goes to the listener before the (empty) figures. */
    public AssetTrackInfoTask(Downloader.DownloadListener listener) {
        super(null, listener);
    }

    /** Reads the asset's tags (as TrackInfoLoader does for a file) for the listener. */
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackStats doInBackground(AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor is read. The stream is closed in the finally block
            // whichever branch returns.
            InputStream in = assets[0].createInputStream();
            try {
                if (infoListener != null) {
                    info = TrackInfoLoader.readTags(in);
                    return null;
                }
                TrackStats stats = TrackInfoLoader.readHeader(in);
                return stats != null ? stats : fail(-3, null);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return fail(-1, null);
        }
    }
}
