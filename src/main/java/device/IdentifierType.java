package device;

/**
 * Keys of the device identifiers kept in the "preferences" SharedPreferences (toString() is the key).
 */
public enum IdentifierType {
    /**
     * Renaming this constant changes its key, so an id stored under the old name is no longer
     * read.
     */
    DEVICE_ID
}
