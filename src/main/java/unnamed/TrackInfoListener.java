/*
 * TrackInfoTask calls it from onPostExecute, so it runs on the UI thread.
 */
package unnamed;

/** Receives a track's tags; null when none could be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
