/*
 * doInBackground opens the source and hands it to one of two parsers that walk the same RIFF chunk
 * list: readTags when the task was built for tags, readHeader otherwise. The constructor chosen
 * therefore fixes both the parser and, through TrackInfoTask, who hears the result. A figure
 * lookup reports fail(-1) on an IOException and fail(-3) when no usable header is found, while a
 * tag lookup just leaves info null. All RIFF numbers are little-endian and go through readShort
 * and readInt.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a local audio file's figures from its header (execute(path or URL)). A URL with a scheme
 * (file://, http://) is opened as such, anything else as a file path. On a failed read the status
 * carries the url, which is kept with it.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {
    /**
     * A failed read reaches this listener only as TrackStats.empty(); its status is not passed on.
     */
    public TrackInfoLoader(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    /** The status of a failed read goes to the listener before the (empty) figures. */
    public TrackInfoLoader(Downloader.DownloadListener listener) {
        super(null, listener);
    }

    /** Reads the file's tags (a WAVE file's LIST/INFO chunk) for the listener instead of its figures. */
    public TrackInfoLoader(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackStats doInBackground(String... urls) {
        // Only the first argument is used.
        String url = urls[0];
        try {
            // The "://" test picks the URL branch, so a plain path without a scheme goes to
            // FileInputStream. A malformed URL throws MalformedURLException, which is an
            // IOException, so it ends at fail(-1).
            InputStream in = url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
            try {
                if (infoListener != null) {
                    info = readTags(in);
                    // The return value is ignored, because onPostExecute reads info whenever
                    // infoListener is set.
                    return null;
                }
                TrackStats stats = readHeader(in);
                // A source that can be read but holds no complete WAVE header gives status -3.
                return stats != null ? stats : fail(-3, url);
            } finally {
                // The stream is closed on every path, and an IOException thrown by close also
                // lands in the catch below.
                in.close();
            }
        } catch (IOException e) {
            return fail(-1, url);
        }
    }

    /**
     * Figures from a RIFF/WAVE header (fmt and data chunks); null when the data is no complete WAVE
     * header. PCM has a constant bitrate.
     */
    static TrackStats readHeader(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        TrackStats stats = new TrackStats();
        int byteRate = 0;
        int blockAlign = 0;
        byte[] id = new byte[4];
        try {
            in.readFully(id);
            // Skips the RIFF size field; the chunk walk below stops at the data chunk or at the
            // end of input instead.
            in.skipBytes(4);
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
                return null;
            }
            while (true) {
                in.readFully(id);
                String chunk = new String(id, "US-ASCII");
                // Masked to long, so sizes of 2^31 or more stay positive.
                long size = readInt(in) & 0xffffffffL;
                if ("fmt ".equals(chunk)) {
                    // Skips the format code. Channels, sample rate, byte rate and block align
                    // follow, 14 bytes in all counting the code, so size - 14 passes over the rest
                    // of the chunk.
                    in.skipBytes(2);
                    stats.channels = readShort(in);
                    stats.sampleRate = readInt(in);
                    byteRate = readInt(in);
                    blockAlign = readShort(in);
                    in.skipBytes((int) size - 14);
                } else if ("data".equals(chunk)) {
                    // A data chunk that comes before fmt, or a zero rate, gives null instead of
                    // dividing by zero below.
                    if (byteRate <= 0 || blockAlign <= 0) {
                        return null;
                    }
                    // Example: 44100 Hz stereo 16-bit has byteRate 176400 and blockAlign 4. A data
                    // chunk of 1764000 bytes then gives bitrate 1411, frameCount 441000 and
                    // duration 10 whole seconds.
                    stats.bitrate = byteRate * 8 / 1000;
                    stats.frameCount = (int) (size / blockAlign);
                    stats.duration = (int) (size / byteRate);
                    return stats;
                } else {
                    // Chunks are padded to an even length, so a chunk of size 7 skips 8 bytes.
                    in.skipBytes((int) (size + (size & 1)));
                }
            }
        } catch (EOFException e) {
            // The input ran out before a data chunk, so there is no complete header.
            return null;
        }
    }

    /**
     * The artist (IART), album (IPRD) and year (ICRD) of a RIFF/WAVE file's LIST/INFO chunk; null
     * when the data is no WAVE file or holds no INFO list.
     */
    static TrackInfo readTags(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] id = new byte[4];
        try {
            in.readFully(id);
            in.skipBytes(4);
            byte[] wave = new byte[4];
            in.readFully(wave);
            if (!"RIFF".equals(new String(id, "US-ASCII")) || !"WAVE".equals(new String(wave, "US-ASCII"))) {
                return null;
            }
            while (true) {
                in.readFully(id);
                long size = readInt(in) & 0xffffffffL;
                // A LIST smaller than 4 bytes cannot hold a list type, so it is skipped like any
                // other chunk.
                if ("LIST".equals(new String(id, "US-ASCII")) && size >= 4) {
                    in.readFully(id);
                    if ("INFO".equals(new String(id, "US-ASCII"))) {
                        TrackInfo info = new TrackInfo();
                        // left counts the list's bytes after its type, and 8 is the smallest
                        // sub-chunk (an id and a length). A sub-chunk of length 5 uses 8 + 5 + 1 =
                        // 14 of them.
                        for (long left = size - 4; left >= 8; ) {
                            in.readFully(id);
                            int length = readInt(in);
                            byte[] text = new byte[length];
                            in.readFully(text);
                            // Skips the pad byte after odd-length text.
                            skip(in, length & 1);
                            left -= 8 + length + (length & 1);
                            // NULs and surrounding spaces are removed; tags other than the three
                            // below are read and dropped.
                            String value = new String(text, "UTF-8").replace("\0", "").trim();
                            String tag = new String(id, "US-ASCII");
                            if ("IART".equals(tag)) {
                                info.artist = value;
                            } else if ("IPRD".equals(tag)) {
                                info.album = value;
                            } else if ("ICRD".equals(tag)) {
                                info.year = value;
                            }
                        }
                        // The first INFO list ends the scan.
                        return info;
                    }
                    // The list type has already been read. Subtracting 4 keeps the parity, so the
                    // pad test on the next line still holds.
                    size -= 4;
                }
                skip(in, size + (size & 1));
            }
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * skip may return 0 before the end. readByte then moves one byte, or throws EOFException at
     * the end, so the loop always finishes.
     */
    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static int readShort(DataInputStream in) throws IOException {
        // Little-endian: the bytes 0x34 then 0x12 give 0x1234.
        return in.readUnsignedByte() | in.readUnsignedByte() << 8;
    }

    private static int readInt(DataInputStream in) throws IOException {
        // Low half first; if the top bit is set the int is negative, which the chunk-size reads
        // mask off.
        return readShort(in) | readShort(in) << 16;
    }
}
