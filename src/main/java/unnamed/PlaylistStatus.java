/*
 * The values group by load, expand and save work; because names are stored, a renamed constant no
 * longer matches stored text.
 */
package unnamed;

/** What a playlist manager is doing or last did; kept by name in the manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
