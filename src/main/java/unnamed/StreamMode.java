/*
 * Only STREAM exists, so every StreamMode value is STREAM or null.
 */
package unnamed;

/** How the player gets a track's audio: STREAM plays it from its address while it downloads. */
public enum StreamMode {
    STREAM
}
