/*
 * Subclasses compute the figures in doInBackground and call fail to record a failure.
 * onPostExecute then picks the listener fixed by the constructor: the tag listener first, then
 * downloadListener, then listener.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * A background lookup of a track's figures. The result goes to the Listener on the UI thread, or,
 * for a Downloader (a stream's status page) built with a DownloadListener, to that: first the status of a failed read (-1: the
 * source could not be read, -3: what was read could not be parsed) with the text kept from it, then
 * the figures. A failed read yields TrackStats.empty().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackStats> {
    public interface Listener {
        void onTrackInfo(TrackStats stats);
    }

    private final Listener listener;
    private final Downloader.DownloadListener downloadListener;
    /** Set for a lookup of the track's tags (artist, album, year) instead of its figures. */
    final TrackInfoListener infoListener;
    /** The tags read for the infoListener; null when none could be read. */
    TrackInfo info;
    /**
     * 0 until fail runs; any other value makes onPostExecute send onStatus before the figures.
     */
    int status;
    String page;

    /**
     * listener must be non-null when downloadListener is null, since onPostExecute calls it
     * without a check.
     */
    TrackInfoTask(Listener listener, Downloader.DownloadListener downloadListener) {
        this.listener = listener;
        this.downloadListener = downloadListener;
        this.infoListener = null;
    }

    TrackInfoTask(TrackInfoListener infoListener) {
        this.listener = null;
        this.downloadListener = null;
        this.infoListener = infoListener;
    }

    /** Records a failed read and gives the empty figures. */
    TrackStats fail(int status, String page) {
        this.status = status;
        this.page = page;
        // Callers return this from doInBackground, so the listener receives the shared empty
        // instance.
        return TrackStats.empty();
    }

    @Override
    protected void onPostExecute(TrackStats stats) {
        if (infoListener != null) {
            // info is written in doInBackground, and AsyncTask makes that write visible here on
            // the UI thread.
            infoListener.onTrackInfo(info);
            return;
        }
        if (downloadListener == null) {
            listener.onTrackInfo(stats);
            return;
        }
        if (status != 0) {
            downloadListener.onStatus(page, status);
        }
        downloadListener.onTrackStats(stats);
    }
}
