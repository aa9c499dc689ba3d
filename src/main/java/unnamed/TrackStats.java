/*
 * Public mutable fields, filled in by whichever reader handles the source.
 */
package unnamed;

/**
 * Figures of one track. For a stream they come from its server's status page (status, listeners,
 * bitrate, song title); for a file or asset from its audio header (sample rate, channels, bitrate,
 * frames, duration, variable bitrate). Figures a source does not give stay 0.
 */
public class TrackStats {
    /**
     * Shared by every empty() call: writing to its fields would change all later empty results and
     * break the identity checks.
     */
    private static final TrackStats EMPTY = new TrackStats();

    /** 1 while the stream's source is on air, 0 otherwise. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    public int sampleRate;
    public int channels;
    public int frameCount;
    /** seconds */
    public int duration;
    /** non-zero for a variable bitrate source */
    public int variableBitrate;
    /**
     * Package-private, so only code in this package sets it; it starts empty rather than null.
     */
    String songTitle = "";

    /** The one instance that stands for "no figures"; callers compare against it. */
    public static TrackStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
