/*
 * Fields start as empty strings rather than null; readTags overwrites the ones it finds.
 */
package unnamed;

/** A track's tags as the info dialog shows them; an unknown tag is empty. */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
