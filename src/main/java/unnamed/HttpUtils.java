/*
 * Static helpers meant to be used in order. openConnection builds a GET request with timeouts and
 * optional headers, and hasUnacceptableContentType lets the caller reject a response by media
 * type. downloadToFile streams the body to a file, reporting progress to a listener that can stop
 * it, and always disconnects.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** HTTP downloads: opening a connection, checking its content type, saving its body to a file. */
public final class HttpUtils {

    /** Told the body's size, then the bytes received every getMinUpdateBytes; true from onProgress stops. */
    public interface ProgressListener {
        /**
         * Minimum number of new bytes between progress calls; 0 or less reports after every read.
         */
        int getMinUpdateBytes();

        /**
         * Returning true stops the download, and the partial file is then deleted.
         */
        boolean onProgress(long progressBytes);

        /**
         * Receives the Content-Length, which is -1 when the server sends none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /** A GET connection, not yet connected; acceptHeader and userAgent are sent when given. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** True when the response's media type (before any ";" parameters) is one of mimeTypes. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A response without a Content-Type is never rejected.
        if (contentType == null) {
            return false;
        }
        // Only the media type is compared, ignoring case, e.g. "text/HTML; charset=utf-8" matches
        // "text/html".
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : mimeTypes) {
            if (unacceptable.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the response body to toFile. A status other than 2xx throws. When the listener asks to
     * stop, the written file is deleted.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, ProgressListener listener)
            throws IOException {
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 throws before the file is opened, so no file is
            // created.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            // Opened only after the status check; an existing file is overwritten.
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With a minimum of 10000 and full 8192-byte reads, reports come at 16384,
                    // 32768, 49152 and so on.
                    if (listener != null && total - reported >= listener.getMinUpdateBytes()) {
                        reported = total;
                        // A true result ends the loop before the next read.
                        stopped = listener.onProgress(total);
                    }
                }
                // The last bytes are reported too, so the listener sees the download complete.
                if (!stopped && listener != null && total > reported) {
                    stopped = listener.onProgress(total);
                }
            } finally {
                // Both streams close even when a read or write throws. The file then stays, since
                // only a stop leads to deletion.
                out.close();
                in.close();
            }
            if (stopped) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
