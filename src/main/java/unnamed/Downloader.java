/*
 * doInBackground fetches the page beside the stream, read turns its body into a UTF-8 string, and
 * parse splits that into TrackStats. A failure goes to fail with -1 or -3 along with whatever text
 * was read. The constructor chosen decides which listener gets the outcome.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's figures from its server's status page (execute(stream url)). The page sits next
 * to the stream: ".../station/track.wav" has ".../station/7.html", whose body holds one line
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle"
 * (the song title may itself hold commas). A page that cannot be fetched gives status -1, one
 * without those figures -3; both keep the page's text.
 */
public class Downloader extends TrackInfoTask<String> {
    public interface DownloadListener {
        void onStatus(String html, int status);

        void onTrackStats(TrackStats stats);
    }

    public Downloader(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public Downloader(DownloadListener listener) {
        super(null, listener);
    }

    @Override
    protected TrackStats doInBackground(String... urls) {
        // Declared outside the try so a failure after reading still passes the page text on.
        // Before any read it stays null.
        String html = null;
        try {
            URL url = new URL(new URL(urls[0]), "7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second connect and read limits; a timeout is an IOException and ends in -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                // For a non-200 answer the error body is read instead, so the server's page is
                // still kept with the -1 status. A missing body counts as empty.
                InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
                html = in == null ? "" : read(in);
                if (!ok) {
                    return fail(-1, html);
                }
            } finally {
                // Disconnect runs on every path, including the early -1 return.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(-1, html);
        }
        TrackStats stats = parse(html);
        return stats != null ? stats : fail(-3, html);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The figures of a status page, or null when it has none. */
    static TrackStats parse(String html) {
        // The tags are searched in a lowercased copy, so "<BODY>" also matches. The fields are
        // then cut from the original text at the same offsets.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit of 7 leaves later commas in the song title, e.g. "3,1,9,100,4,128,Hello,
        // World" gives the title "Hello, World".
        String[] fields = html.substring(start + 6, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackStats stats = new TrackStats();
        try {
            // If any of the six numbers fails to parse, the whole page counts as having no
            // figures.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.streamStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
